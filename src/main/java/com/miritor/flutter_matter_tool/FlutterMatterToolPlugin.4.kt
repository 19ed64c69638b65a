package com.miritor.flutter_matter_tool

import android.app.Activity
import android.app.Application
import android.util.Log
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import chip.devicecontroller.AttestationInfo
import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.DeviceAttestationDelegate
import chip.devicecontroller.NetworkCredentials
import chip.devicecontroller.model.AttributeWriteRequest
import chip.devicecontroller.model.ChipPathId
import chip.devicecontroller.model.InvokeElement
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.security.SecureRandom
import java.util.Optional
import kotlinx.coroutines.Job
import matter.onboardingpayload.OnboardingPayload
import matter.tlv.AnonymousTag
import matter.tlv.ContextSpecificTag
import matter.tlv.FullyQualifiedTag
import matter.tlv.Tag
import matter.tlv.TlvWriter
import kotlin.random.asKotlinRandom

class FlutterMatterToolPlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    PluginRegistry.ActivityResultListener,
    PluginRegistry.NewIntentListener,
    Application.ActivityLifecycleCallbacks {

    private var commissioningNodeId: Long? = null
    private var isCommissioning: Boolean = false
    private var controllerVendorId: Int? = null
    private var mJob: Job? = null

    private lateinit var channel: MethodChannel
    var activity: Activity? = null
    var isUpdating: Boolean = false

    // Helper functions

    private fun generateRandomSetupPasscode(): Long {
        val validRange = 0L..99999998L
        var setupPasscode: Long
        do {
            // Draws from 1..99999999, since the range 0..99999998 is shifted up by one. Any value
            // OnboardingPayload.isValidSetupPIN rejects is redrawn, so the loop ends only on an
            // accepted passcode.
            setupPasscode = validRange.random(SecureRandom().asKotlinRandom()) + 1L
        } while (!OnboardingPayload.isValidSetupPIN(setupPasscode))
        return setupPasscode
    }

    /**
     * Shared teardown for success and error. It clears isUpdating, so any later OTA callback hits
     * the isUpdating guard and is dropped.
     */
    private fun otaFinished() {
        setScreenOn(false)
        isUpdating = false
        stopWaitTimer()
        getDeviceController()?.finishOTAProvider()
    }

    private fun otaSuccess(nodeId: Long) {
        runOnUIThread {
            // Only the first of success or error is reported. otaFinished resets isUpdating, so a
            // second terminal callback returns here.
            if (!isUpdating) return@runOnUIThread

            otaFinished()

            Log.d("FlutterMatterToolPlugin", "onOTASuccess nodeId:$nodeId")
            invokeMethodOnUiThread(
                "onOTASuccess",
                mapOf("nodeId" to nodeId)
            )
        }
    }

    fun otaError(nodeId: Long, errorCode: String, errorMessage: String?) {
        runOnUIThread {
            // Same guard as otaSuccess, so an error after success, or after a second error, is
            // silently ignored.
            if (!isUpdating) return@runOnUIThread

            otaFinished()

            Log.e("FlutterMatterToolPlugin", "onOTAError nodeId:$nodeId errorCode:$errorCode")
            invokeMethodOnUiThread(
                "onOTAError",
                mapOf("nodeId" to nodeId, "errorCode" to errorCode, "errorMessage" to errorMessage)
            )
        }
    }

    private fun otaProgress(nodeId: Long, progress: Int) {
        runOnUIThread {
            // Progress is dropped once the update has finished or was never started.
            if (!isUpdating) return@runOnUIThread

            Log.d("FlutterMatterToolPlugin", "onOTAProgress nodeId:$nodeId $progress %")
            invokeMethodOnUiThread(
                "onOTAProgress",
                mapOf("nodeId" to nodeId, "value" to progress)
            )
        }
    }

    /**
     * Does nothing while no activity is attached, because the window calls are null-safe.
     */
    private fun setScreenOn(screenOn: Boolean) {
        runOnUIThread {
            if (screenOn) {
                activity?.window?.addFlags(FLAG_KEEP_SCREEN_ON)
            } else {
                activity?.window?.clearFlags(FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * Returns null when request is null, type is not one of the listed names, or value is null.
     * Otherwise it yields a single write to endpointId/clusterId/attributeId.
     */
    private fun getAttributeWriteRequest(
        request: Map<*, *>?,
        endpointId: Long,
        clusterId: Long,
        attributeId: Long,
    ): MutableList<AttributeWriteRequest>? {
        if (request == null) {
            return null
        }
        val type = request["type"]
        val value = request["value"]
        if (type !is String || (type != "uint8" &&
                    type != "uint16" &&
                    type != "uint32" &&
                    type != "string" &&
                    type != "bool" &&
                    type != "enum8" &&
                    type != "map8" &&
                    type != "sint16")
        ) {
            return null
        }
        value ?: return null
        val tlvWriter = TlvWriter()
        when (type) {
            "uint8", "enum8", "map8" -> {
                if (value is Int) {
                    // The Int is truncated to 8 bits, so 300 becomes 44 and -1 becomes 255.
                    tlvWriter.put(AnonymousTag, value.toUByte())
                }
            }

            "uint16" -> {
                if (value is Int) {
                    // Truncated to 16 bits, so 70000 becomes 4464.
                    tlvWriter.put(AnonymousTag, value.toUShort())
                }
            }

            "sint16" -> {
                if (value is Int) {
                    // Signed 16-bit truncation, so 40000 becomes -25536.
                    tlvWriter.put(AnonymousTag, value.toShort())
                }
            }

            "uint32" -> {
                if (value is Int) {
                    // A negative Int wraps, so -1 becomes 4294967295.
                    tlvWriter.put(AnonymousTag, value.toUInt())
                }
            }

            "string" -> {
                if (value is String) {
                    tlvWriter.put(AnonymousTag, value)
                }
            }

            "bool" -> {
                if (value is Boolean) {
                    tlvWriter.put(AnonymousTag, value)
                }
            }
        }

        val tlv = tlvWriter.validateTlv().encoded
        return mutableListOf(
            AttributeWriteRequest.newInstance(
                ChipPathId.forId(endpointId),
                ChipPathId.forId(clusterId),
                ChipPathId.forId(attributeId),
                tlv
            )
        )
    }

    /**
     * Builds the command payload as one anonymous TLV structure with context-tagged fields.
     * Returns null when request is null, type matches no branch, or a required field is missing or
     * is not of the expected type.
     */
    private fun getCmdAttributeWriteRequest(
        request: Map<*, *>?,
        endpointId: Long,
        clusterId: Long,
        commandId: Long,
    ): InvokeElement? {
        if (request == null) {
            return null
        }

        val type = request["type"]
        var tlv: ByteArray? = null
        if (type is String && type == "DeleteZigbee") {
            val endpoint = request["endpoint"]
            if (endpoint != null && endpoint is Int) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), endpoint.toUShort())
                // Fields 1 and 2 are always sent as zero. Only the endpoint comes from the
                // request.
                tlvWriter.put(ContextSpecificTag(1), 0.toUByte())
                tlvWriter.put(ContextSpecificTag(2), 0.toUByte())
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        } else if (type == "OpenOrCloseZigbee") {
            val duration = request["duration"]
            if (duration != null && duration is Int) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), duration.toUShort())
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        } else if (type == "ChangeNetworkChannel") {
            val channel = request["channel"]
            if (channel != null && channel is Int) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), channel.toUShort())
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        } else if (type == "resetSummationDelivered") {
            val tlvWriter = TlvWriter()
            tlvWriter.startStructure(AnonymousTag)
            // This command takes no caller input. It always sends a null under context tag 0.
            tlvWriter.putNull(ContextSpecificTag(0))
            tlvWriter.endStructure()
            tlv = tlvWriter.validateTlv().encoded
        } else if (type == "addGroup" || type == "groupConfig") {
            val groupInfo = request["groupInfo"]
            if (groupInfo != null && groupInfo is Map<*, *>) {
                val groupId = groupInfo["groupId"]
                val endpoints = groupInfo["endpoints"]
                val groupName = groupInfo["groupName"]
                val groupType = groupInfo["groupType"]
                if (groupId != null && groupId is Int && endpoints != null && endpoints is List<*> && groupName != null && groupName is String && groupType != null && groupType is Int) {
                    val tlvWriter = TlvWriter()
                    tlvWriter.startStructure(AnonymousTag)
                    // Group fields are nested in a structure under context tag 0, using tags 1 to
                    // 4, rather than sitting at the top level.
                    tlvWriter.startStructure(ContextSpecificTag(0))
                    tlvWriter.put(ContextSpecificTag(1), groupId.toUShort())
                    tlvWriter.startArray(ContextSpecificTag(2))
                    for (item in endpoints) {
                        // Every list element must be an Int. Any other element makes this cast
                        // throw instead of returning null.
                        val id = item as Int
                        tlvWriter.put(AnonymousTag, id.toUShort())
                    }
                    tlvWriter.endArray()
                    tlvWriter.put(ContextSpecificTag(3), groupName)
                    tlvWriter.put(ContextSpecificTag(4), groupType.toUByte())
                    tlvWriter.endStructure()
                    tlvWriter.endStructure()
                    tlv = tlvWriter.validateTlv().encoded
                }
            }
        } else if (type == "deleteGroup") {
            val groupId = request["groupId"]
            if (groupId != null && groupId is Int) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), groupId.toUShort())
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        } else if (type == "groupAdd" || type == "groupDel") {
            val groupId = request["groupId"]
            val endpoints = request["endpoints"]
            if (groupId != null && groupId is Int && endpoints != null && endpoints is List<*>) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), groupId.toUShort())
                tlvWriter.startArray(ContextSpecificTag(1))
                for (item in endpoints) {
                    // Same cast as in addGroup, so a non-Int endpoint throws.
                    val id = item as Int
                    tlvWriter.put(AnonymousTag, id.toUShort())
                }
                tlvWriter.endArray()
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        } else if (type == "changeToMode") {
            val mode = request["mode"]
            if (mode != null && mode is Int) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), mode.toUShort())
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        }
        if (tlv != null) {
            return InvokeElement.newInstance(
                ChipPathId.forId(endpointId),
                ChipPathId.forId(clusterId),
                ChipPathId.forId(commandId),
                tlv,
                null
            )
        }
        return null
    }

    /**
     * Returns empty unless endpoint is above 0 and controllerVendorId has been set. The endpoint
     * itself goes under context tag 0 of a fully qualified structure tag.
     */
    private fun getMetadataForOTARequestor(endpoint: Int?, tag: Int): Optional<ByteArray> {
        val metadata = Optional.empty<ByteArray>()
        if (endpoint != null && endpoint > 0) {
            if (controllerVendorId != null) {
                val profileNum =
                    if (tag > 65535) 8 else 6 // tag numbers above 16 bits need the 8-byte fully qualified form
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(
                    matter.tlv.FullyQualifiedTag(
                        profileNum,
                        4659.toUShort(),
                        1.toUShort(),
                        tag.toUInt()
                    )
                )
                tlvWriter.putUnsigned(ContextSpecificTag(0), endpoint)
                tlvWriter.endStructure()
                return Optional.of(tlvWriter.encoded)
            }
        }
        return metadata
    }

    private fun getNetworksCredentials(request: Map<*, *>): NetworkCredentials? {
        // These casts throw if the entry exists but is not a map. When both Wi-Fi and Thread
        // entries are present, Wi-Fi wins and Thread is ignored.
        val wifiCredentials = request["wifiCredentials"] as Map<*, *>?
        val threadCredentials = request["threadCredentials"] as Map<*, *>?
        if (wifiCredentials != null) {
            val ssid = wifiCredentials["ssid"] as String?
            val pwd = wifiCredentials["pwd"] as String?
            if (ssid == null || pwd == null) {
                return null
            }
            return NetworkCredentials.forWiFi(
                NetworkCredentials.WiFiCredentials(
                    ssid,
                    pwd
                )
            )
        } else if (threadCredentials != null) {
            val channelString = threadCredentials["channel"] as String?
            val extendedPanIdString = threadCredentials["extendedPanId"] as String?
            val panIdString = threadCredentials["panId"] as String?
            val masterKeyString = threadCredentials["masterKey"] as String?
            if (channelString == null || panIdString == null || extendedPanIdString == null || masterKeyString == null) {
                return null
            }
            val extendedPanId =
                extendedPanIdString.filter { it != ':' }
            // The length is checked after colons are stripped. 16 hex characters make 8 bytes, so
            // "00:11:22:33:44:55:66:77" passes.
            if (extendedPanId.length != 16) {
                return null
            }
            val masterKey =
                masterKeyString.filter { it != ':' }
            // 32 hex characters make a 16-byte key.
            if (masterKey.length != 32) {
                return null
            }
            // Channel and PAN ID are parsed as decimal. A non-numeric string throws
            // NumberFormatException instead of returning null.
            val channel = Integer.parseInt(channelString)
            val panId = Integer.parseInt(panIdString)
            val networkDataset = makeThreadOperationalDataset(
                channel,
                panId,
                hexToByteArray(extendedPanIdString.filter { it != ':' }),
                hexToByteArray(masterKeyString.filter { it != ':' })
            )
            return NetworkCredentials.forThread(NetworkCredentials.ThreadCredentials(networkDataset))
        }
        return null
    }

    /**
     * Posted to the UI thread so the reset runs in order with pairFailed and the OTA handlers. It
     * clears isCommissioning, so later pairFailed calls do nothing.
     */
    private fun cleanForPair() {
        runOnUIThread {
            setScreenOn(false)
            getCommissioningDeviceController()?.close()
            // Replaces the attestation delegate with a no-op one, so callbacks after pairing ends
            // are not acted on.
            getCommissioningDeviceController()?.setDeviceAttestationDelegate(0, EmptyAttestationDelegate())
            isCommissioning = false
            commissioningNodeId = null
            mJob = null
        }
    }

    /**
     * Flutter requires MethodChannel calls on the platform main thread, so every outgoing event
     * goes through here.
     */
    fun invokeMethodOnUiThread(methodName: String, arguments: Any?) {
        runOnUIThread {
            Log.d("FlutterMatterToolPlugin", "invokeMethodOnUiThread $methodName")
            channel.invokeMethod(methodName, arguments)
        }
    }

    /**
     * Reports a failure only while a commissioning is in progress. errorMessage falls back to
     * "commission failed" when null.
     */
    private fun pairFailed(
        nodeId: Long,
        errorCode: String,
        errorMessage: String?,
        restartController: Boolean = true
    ) {
        runOnUIThread {
            if (!isCommissioning) {
                return@runOnUIThread
            }
            // The error is sent before cleanForPair runs, so the Dart side sees the nodeId of the
            // failed attempt.
            invokeMethodOnUiThread(
                "onPairError",
                mapOf(
                    "nodeId" to nodeId,
                    "errorCode" to errorCode,
                    "errorMessage" to (errorMessage ?: "commission failed")
                )
            )
            cleanForPair()
            // By default the controller is stopped and started again. Each step is followed by its
            // notification, shutdown before start and restart after.
            if (restartController) {
                stopController()
                onChipDeviceControllerShutdown()
                startController()
                onChipDeviceControllerRestart()
            }
        }
    }

    /**
     * No-op delegate installed with a zero value to replace the pairing delegate during cleanup.
     */
    private class EmptyAttestationDelegate : DeviceAttestationDelegate {
        override fun onDeviceAttestationCompleted(
            devicePtr: Long,
            attestationInfo: AttestationInfo,
            errorCode: Long
        ) {
        }
    }
}
