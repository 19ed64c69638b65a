package com.miritor.flutter_matter_tool

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ChipStructs
import chip.devicecontroller.ResubscriptionAttemptCallback
import chip.devicecontroller.SubscriptionEstablishedCallback
import com.google.android.gms.home.matter.Matter
import com.google.android.gms.home.matter.commissioning.CommissioningRequest
import com.google.android.gms.home.matter.commissioning.DeviceInfo
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import matter.onboardingpayload.OnboardingPayloadParser

/**
 * Flutter plugin that maps each method-channel call to a Matter controller action. The reply to a
 * call goes out either directly or later from a callback that is handed the MethodChannel.Result.
 * As ActivityAware and ActivityResultListener, it can also receive the result of the system
 * commissioning screen it starts.
 */
class FlutterMatterToolPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener, PluginRegistry.NewIntentListener, Application.ActivityLifecycleCallbacks {
    companion object

    private var applicationContext: Context? = null
    /**
     * True while an OTA provider started by startOTA is in use. New startOTA calls are refused
     * while it is set.
     */
    private var isUpdating = false
    private var lifecycleCoroutineScope: LifecycleCoroutineScope? = null
    var activity: Activity? = null
    private var fabricId: Long? = null
    private var controllerNodeId: Long? = null
    private var controllerVendorId: Int? = null
    /**
     * Guards commissionDevice and openCommissionFlow so that only one runs at a time.
     * continueCommissioning and credential updates require it to be set.
     */
    private var isCommissioning = false
    /**
     * Accessing chipClient before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var chipClient: ChipClient
    /**
     * Request code that tags the system commissioning screen started from openCommissionFlow.
     */
    private val commissionRequestCode = 10010

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d("FlutterMatterToolPlugin", "onMethodCall: " + call.method)
        when {
            // Every call fails with a system error until the application context is set, before
            // its arguments are even looked at.
            applicationContext == null -> {
                resultSystemError(result, "application context is null")
            }
            // Every method, including those that take no arguments, needs a Map as its argument.
            // Anything else is a parameter error.
            call.arguments !is Map<*, *> -> {
                resultParameterError(result)
            }
            else -> {
                // The keys are assumed to be Strings. Each value is cast or parsed per method
                // below.
                val argMap = call.arguments as Map<String, Any?>
                when (call.method) {
                    // Controller interface
                    "initialize" -> {
                        // Store the controller identity, then start the controller
                        val fabricId = argMap["fabricId"]?.toString()?.toLong()
                        // fabricId and nodeId pass through toString() so that both Int and Long
                        // values from Dart parse. vendorId is cast directly, so it must arrive as
                        // an Int.
                        val vendorId = argMap["controllerVendorId"] as Int?
                        val nodeId = argMap["controllerNodeId"]?.toString()?.toLong()
                        // All three values are checked before any field is assigned. A rejected
                        // call therefore leaves the previous identity untouched.
                        if (vendorId == null || nodeId == null || fabricId == null) {
                            resultParameterError(result)
                            return
                        }
                        // The fields are assigned first so that they hold the new identity by the
                        // time startController runs.
                        controllerVendorId = vendorId
                        controllerNodeId = nodeId
                        this.fabricId = fabricId
                        startController()
                        // reset() runs after the controller starts, so no commission state from an
                        // earlier session carries over.
                        reset()
                        resultSuccess(result, null)
                    }
                    "stopRunning" -> {
                        // Clear the controller identity, shut down the controller and reset commission state
                        controllerVendorId = null
                        // The identity is cleared before the controller stops. A later call that
                        // depends on it, such as startOTA's vendor id, then fails instead of
                        // reusing stale values.
                        controllerNodeId = null
                        fabricId = null
                        stopController()
                        onChipDeviceControllerShutdown()
                        reset()
                        resultSuccess(result, null)
                    }
                    "restartController" -> {
                        // Shut down the controller, reset commission state and start it again
                        stopController()
                        // The stored identity is not cleared here, so the restarted controller
                        // keeps the same fabric, node and vendor ids. The order is stop, shutdown
                        // hook, reset, start, restart hook.
                        onChipDeviceControllerShutdown()
                        reset()
                        startController()
                        onChipDeviceControllerRestart()
                        resultSuccess(result, null)
                    }

                    // Matter device interface
                    "checkGooglePlayServicesAvailable" -> {
                        // Replies with the availability check's result directly, so no controller
                        // is needed.
                        resultSuccess(result, onCheckGooglePlayServices())
                    }
                    "parseQRCode", "parseManualSetupCode" -> {
                        // Parse payload device info
                        val onboardingPayload = when (call.method) {
                            "parseQRCode" -> {
                                val qrCode = argMap["QRCode"] as String?
                                if (qrCode == null) {
                                    resultParameterError(result)
                                    return
                                }
                                try {
                                    // Parser exceptions become a logic error that carries the
                                    // parser's message. No partial device info is returned.
                                    OnboardingPayloadParser().parseQrCode(qrCode)
                                } catch (e: Exception) {
                                    resultLogicError(result, e.message)
                                    return
                                }
                            }
                            else -> {
                                val manualSetupCode = argMap["manualSetupCode"] as String?
                                if (manualSetupCode == null) {
                                    resultParameterError(result)
                                    return
                                }
                                try {
                                    OnboardingPayloadParser().parseManualPairingCode(manualSetupCode, false)
                                } catch (e: Exception) {
                                    resultLogicError(result, e.message)
                                    return
                                }
                            }
                        }
                        // Reached only when one of the branches above produced a payload. Every
                        // failure path has already replied and returned.
                        val deviceInfo = CHIPDeviceInfo.fromSetupPayload(onboardingPayload)
                        val discoveryCapabilityList = mutableListOf<String>()
                        Log.d("FlutterMatterToolPlugin", onboardingPayload.discoveryCapabilities.toString())
                        // Each capability is sent by name. An empty set becomes the single entry
                        // "NONE", so Dart always receives a non-empty list.
                        onboardingPayload.discoveryCapabilities.forEach { discoveryCapabilityList.add(it.name) }
                        if (discoveryCapabilityList.isEmpty()) {
                            discoveryCapabilityList.add("NONE")
                        }
                        resultSuccess(
                            result,
                            mapOf(
                                "version" to deviceInfo.version,
                                "vendorId" to deviceInfo.vendorId,
                                "productId" to deviceInfo.productId,
                                "discriminator" to deviceInfo.discriminator,
                                "setupPinCode" to deviceInfo.setupPinCode,
                                "commissioningFlow" to deviceInfo.commissioningFlow,
                                "discoveryCapability" to discoveryCapabilityList,
                                "isShortDiscriminator" to deviceInfo.isShortDiscriminator
                            )
                        )
                    }
                    "commissionDevice" -> {
                        // Commission Device Method:
                        // Establish PASE, remove an existing fabric if any, then commission the device
                        // Report pairSuccess/pairFailed when commissioning succeeds/fails
                        if (isCommissioning) {
                            // Only one commissioning may run at a time. This check comes before
                            // any argument is validated, so a busy plugin reports this error even
                            // for bad arguments.
                            resultSystemError(result, "commission is in progress")
                            return
                        }
                        val onboardingPayload = argMap["onboardingPayload"] as String?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (onboardingPayload == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // Credentials are optional on this path. Whatever getNetworksCredentials
                        // returns, including null, is passed on to commissioning unchanged.
                        val networksCredentials = getNetworksCredentials(argMap)
                        // beforeCommission runs synchronously on the calling thread, before the
                        // coroutine is launched and before the reply is sent.
                        beforeCommission(nodeId, deviceController)
                        // The three steps run in order on the IO dispatcher, and each must finish
                        // before the next starts. PASE first, then removing any fabric the device
                        // already has, then commissioning. An exception in any step skips the rest
                        // and is reported once through pairFailed with code "-300".
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                chipClient.awaitEstablishPaseConnection(nodeId, onboardingPayload, false)
                                // Any fabric the device already carries is removed after PASE and
                                // before commissioning.
                                chipClient.awaitDeleteExistFabricIfExist(nodeId)
                                chipClient.awaitCommissionDevice(nodeId, networksCredentials)
                                pairSuccess(nodeId)
                            } catch (e: Exception) {
                                pairFailed(nodeId, "-300", e.message)
                            }
                        }
                        // This reply only means the request was accepted, since it is sent before
                        // the coroutine finishes. Dart learns the outcome later through
                        // pairSuccess or pairFailed.
                        resultSuccess(result, null)
                    }
                    "openCommissionFlow" -> {
                        // Open GMS system commission UI flow:
                        // The nodeId is saved into shared preferences for AppCommissioningService
                        // A failure of the commission request is reported through pairFailed
                        if (isCommissioning) {
                            resultSystemError(result, "commission is in progress")
                            return
                        }
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // applicationContext was null-checked at the top of onMethodCall, so the
                        // !! holds here.
                        val prefs = applicationContext!!.getSharedPreferences(
                            "com.miritor.flutter_matter_tool.commission",
                            Context.MODE_PRIVATE
                        )
                        // commit() writes synchronously and returns false on failure, so the node
                        // id is stored before the commissioning service can read it. On failure
                        // the call stops here, before beforeCommission, and no commissioning state
                        // has been touched.
                        if (!prefs.edit().putLong("commissionNodeId", nodeId).commit()) {
                            resultSystemError(result, "Write nodeId failed")
                            return
                        }
                        // Runs only after the node id is safely stored, so the commissioning state
                        // is set only when the flow can actually start.
                        beforeCommission(nodeId, deviceController)
                        val commissioningRequestBuilder =
                            CommissioningRequest.builder().setCommissioningService(
                                ComponentName(
                                    applicationContext!!,
                                    AppCommissioningService::class.java
                                )
                            )
                        val vendorId = argMap["vendorId"]?.toString()?.toInt()
                        val productId = argMap["productId"]?.toString()?.toInt()
                        val onboardingPayload = argMap["onboardingPayload"]?.toString()
                        // DeviceInfo is attached only when both vendorId and productId are
                        // present. One of them alone is ignored.
                        if (vendorId != null && productId != null) {
                            val deviceInfo = DeviceInfo.builder()
                                .setProductId(productId)
                                .setVendorId(vendorId)
                                .build()
                            commissioningRequestBuilder.setDeviceInfo(deviceInfo)
                        }
                        // The onboarding payload is optional. Without it, the request carries no
                        // payload.
                        if (onboardingPayload != null) {
                            commissioningRequestBuilder.setOnboardingPayload(onboardingPayload)
                        }
                        // The request always names AppCommissioningService as the commissioning
                        // service. Device info and payload are added only when present.
                        val request: CommissioningRequest = commissioningRequestBuilder.build()
                        Matter.getCommissioningClient(applicationContext!!)
                            .commissionDevice(request)
                            .addOnSuccessListener { result ->
                                Log.d("FlutterMatterToolPlugin", "Success getting the IntentSender: result [${result}]")
                                // The system commissioning screen is started for a result tagged
                                // with commissionRequestCode. If no activity is attached at this
                                // moment, nothing is started.
                                activity?.startIntentSenderForResult(result, commissionRequestCode, null, 0, 0, 0)
                            }
                            .addOnFailureListener { e ->
                                Log.e("FlutterMatterToolPlugin", e.toString())
                                pairFailed(nodeId, "-100", e.message)
                            }
                        // Sent before the commissioning Task completes. A failure of the request
                        // itself arrives later through pairFailed with code "-100", which sets it
                        // apart from the "-300" of the direct commissionDevice path.
                        resultSuccess(result, null)
                    }
                    "discoverCommissionableNodes" -> {
                        // Discover Commission:
                        // Start discovering commissionable nodes with the controller
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // The async helper is given the Result and sends the reply itself. This
                        // branch returns without replying.
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            discoverCommissionableNodesAsync(deviceController, this@FlutterMatterToolPlugin, result)
                        }
                        // Returning here skips nothing further, because the helper owns the reply.
                        return
                    }
                    "getDiscoveredDevice" -> {
                        // Show Device Info:
                        // Send the discovered device at idx
                        val idx = argMap["idx"]?.toString()?.toInt()
                        if (idx == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // idx is forwarded as is. Its range is checked, if at all, by the helper.
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            getDiscoveredDeviceAsync(deviceController, idx, this@FlutterMatterToolPlugin, result)
                        }
                        return
                    }
                    // Operational device interface
                    "unpairDevice" -> {
                        // unpairDevice:
                        // Remove one device which is paired
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            unpairDeviceAsync(deviceController, nodeId, this@FlutterMatterToolPlugin, result)
                        }
                        return
                    }
                    "on" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                // getConnectedDevicePointer may throw, for example when the device
                                // cannot be reached. The catch turns that into a logic error, and
                                // the cluster command is then never sent.
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                // The OnOffCallback given below owns the reply once the command
                                // has been sent.
                                val clusterOnOff = ChipClusters.OnOffCluster(pointer, endpoint)
                                clusterOnOff.on(OnCallback(this@FlutterMatterToolPlugin, result))
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "off" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterOnOff = ChipClusters.OnOffCluster(pointer, endpoint)
                                clusterOnOff.off(
                                    OffCallback(this@FlutterMatterToolPlugin, result)
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "moveToLevel" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val level = argMap["level"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        // transitionTime is optional for this command and defaults to 0. The other
                        // fields are required.
                        val transitionTime = argMap["transitionTime"] as Int? ?: 0
                        if (nodeId == null || endpoint == null || level == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)

                                val clusterMoveLevel = ChipClusters.LevelControlCluster(pointer, endpoint)
                                val moveToLevelCallback = MoveToLevelCallback(this@FlutterMatterToolPlugin, result)
                                // The two trailing zeros are passed as the options mask and
                                // options override.
                                clusterMoveLevel.moveToLevelWithOnOff(moveToLevelCallback, level, transitionTime, 0, 0)
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "moveToHueAndSaturation" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val hue = argMap["hue"] as Int?
                        val saturation = argMap["saturation"] as Int?
                        val transitionTime = argMap["transitionTime"] as Int?
                        val optionsMask = argMap["optionsMask"] as Int? ?: 0
                        // The options mask and override default to 0. transitionTime, unlike in
                        // moveToLevel, is required here.
                        val optionsOverride = argMap["optionsOverride"] as Int? ?: 0
                        if (nodeId == null || hue == null || saturation == null || transitionTime == null || endpoint == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterMoveToHueAndSaturation = ChipClusters.ColorControlCluster(pointer, endpoint)
                                val moveToHueAndSaturationCallback = MoveToHueAndSaturationCallback(this@FlutterMatterToolPlugin, result)
                                clusterMoveToHueAndSaturation.moveToHueAndSaturation(
                                    moveToHueAndSaturationCallback,
                                    hue,
                                    saturation,
                                    transitionTime,
                                    optionsMask,
                                    optionsOverride
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "moveToColorTemperature" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val colorTemperatureMireds = argMap["colorTemperatureMireds"] as Int?
                        val transitionTime = argMap["transitionTime"] as Int?
                        val optionsMask = argMap["optionsMask"] as Int? ?: 0
                        val optionsOverride = argMap["optionsOverride"] as Int? ?: 0
                        if (nodeId == null || colorTemperatureMireds == null || transitionTime == null || endpoint == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterMoveToColorTemperature = ChipClusters.ColorControlCluster(pointer, endpoint)
                                val moveToColorTemperatureCallback = MoveToColorTemperatureCallback(this@FlutterMatterToolPlugin, result)
                                clusterMoveToColorTemperature.moveToColorTemperature(
                                    moveToColorTemperatureCallback,
                                    colorTemperatureMireds,
                                    transitionTime,
                                    optionsMask,
                                    optionsOverride
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "shutdownSubscriptions" -> {
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        try {
                            // Runs synchronously on the calling thread, using the controller's own
                            // fabric index. Any exception is logged and reported as a logic error.
                            deviceController.shutdownSubscriptions(deviceController.getFabricIndex(), nodeId)
                            resultSuccess(result, null)
                        } catch (e: Exception) {
                            Log.e("FlutterMatterToolPlugin", "shutdownSubscriptions failed:", e)
                            resultLogicError(result, e.message)
                        }
                    }
                    "continueCommissioning" -> {
                        // Both values are cast directly rather than parsed. nodeId must therefore
                        // arrive as a Long, and the flag must arrive as a Boolean.
                        val ignoreAttestationFailure = argMap["ignoreAttestationFailure"] as Boolean?
                        val nodeId = argMap["nodeId"] as Long?
                        if (ignoreAttestationFailure == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val commissioningDeviceController =
                            getCommissioningDeviceController()
                        if (commissioningDeviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // The controller is checked before the commissioning flag. A missing
                        // controller therefore reports "not running" even when nothing is being
                        // commissioned.
                        if (!isCommissioning) {
                            resultLogicError(result, "no commissioning device found")
                            return
                        }
                        try {
                            // Uses the pointer of the device still being commissioned, not a
                            // connected operational device.
                            val pointer = commissioningDeviceController.getDeviceBeingCommissionedPointer(nodeId)
                            commissioningDeviceController.continueCommissioning(pointer, ignoreAttestationFailure)
                            resultSuccess(result, null)
                        } catch (e: Exception) {
                            resultLogicError(result, e.message)
                        }
                    }
                    "readPath" -> {
                        // nodeId is cast, not parsed, so it must arrive as a Long. imTimeoutMs
                        // must arrive as an Int.
                        val nodeId = argMap["nodeId"] as Long?
                        val pathList = argMap["pathList"] as List<*>?
                        val isFabricFiltered = argMap["isFabricFiltered"] as Boolean?
                        val imTimeoutMs = argMap["imTimeoutMs"] as Int?
                        if (nodeId == null || isFabricFiltered == null || pathList == null || imTimeoutMs == null) {
                            resultParameterError(result)
                            return
                        }
                        // Attribute paths are built before the controller check, from the raw list
                        // that Dart sent.
                        val attributePaths = getAttributePaths(pathList)
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            readPathAsync(
                                deviceController,
                                this@FlutterMatterToolPlugin,
                                nodeId,
                                attributePaths,
                                isFabricFiltered,
                                imTimeoutMs,
                                result
                            )
                        }
                        // readPathAsync owns the reply. This branch returns without answering.
                        return
                    }
                    "subscribe" -> {
                        // Every subscription argument is required and cast directly. nodeId must
                        // be a Long, and the intervals and timeout must be Ints.
                        val nodeId = argMap["nodeId"] as Long?
                        val isFabricFiltered = argMap["isFabricFiltered"] as Boolean?
                        val minInterval = argMap["minInterval"] as Int?
                        val maxInterval = argMap["maxInterval"] as Int?
                        val keepSubscriptions = argMap["keepSubscriptions"] as Boolean?
                        val isUrgent = argMap["isUrgent"] as Boolean?
                        val imTimeoutMs = argMap["imTimeoutMs"] as Int?
                        if (nodeId == null || isFabricFiltered == null || minInterval == null || maxInterval == null || keepSubscriptions == null || isUrgent == null || imTimeoutMs == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val connected = getConnectedDevicePointer(nodeId, deviceController)
                                // The reply at the end is sent once subscribeToPath returns, not
                                // when the subscription is established. Establishment and
                                // resubscription attempts reach Dart later as separate method
                                // calls tagged with the nodeId.
                                deviceController.subscribeToPath(
                                    SubscriptionEstablishedCallback { subscriptionId ->
                                        Log.i("FlutterMatterToolPlugin", "onSubscriptionEstablishedWithId: $subscriptionId")
                                        invokeMethodOnUiThread(
                                            "onSubscriptionEstablished",
                                            mapOf("nodeId" to nodeId, "value" to subscriptionId)
                                        )
                                    },
                                    ResubscriptionAttemptCallback { terminationCause, nextResubscribeIntervalMsec ->
                                        Log.d(
                                            "FlutterMatterToolPlugin",
                                            "Resubscription attempt terminationCause:$terminationCause, nextResubscribeIntervalMsec:$nextResubscribeIntervalMsec"
                                        )
                                        // Only the nodeId is forwarded to Dart here. The
                                        // termination cause and the next retry interval appear
                                        // only in the log.
                                        invokeMethodOnUiThread("onResubscriptionAttemptCallback", mapOf("nodeId" to nodeId))
                                    },
                                    SubscribeReportCallback(this@FlutterMatterToolPlugin, nodeId),
                                    connected,
                                    getAttributePaths(listOf()),
                                    getEventPaths(listOf()),
                                    minInterval,
                                    maxInterval,
                                    keepSubscriptions,
                                    isFabricFiltered,
                                    imTimeoutMs,
                                    1
                                )
                                resultSuccess(result, null)
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "startOTA" -> {
                        // start OTA Provider, wait for OTA Request from node
                        val nodeId = argMap["nodeId"] as Long?
                        val imagePath = argMap["imagePath"] as String?
                        val softwareVersion = argMap["softwareVersion"] as Int?
                        val softwareVersionString = argMap["softwareVersionString"] as String?
                        if (nodeId == null || imagePath == null || softwareVersion == null || softwareVersionString == null) {
                            resultParameterError(result)
                            return
                        }
                        // The busy check comes before the controller check, so a running OTA is
                        // reported even when the controller has stopped.
                        if (isUpdating) {
                            resultLogicError(result, "OTA provider is busy")
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val connected = getConnectedDevicePointer(nodeId, deviceController)
                                // The controller's own node id is announced to the device as the
                                // OTA provider.
                                val providerNodeId = deviceController.getControllerNodeId()
                                // If the controller identity was cleared by stopRunning, this !!
                                // throws. The catch below then reports it as a logic error.
                                val vendorId = controllerVendorId!!
                                // isUpdating is set only after the device pointer is obtained and
                                // the vendor id is read. If either throws, the flag stays false
                                // and another startOTA call is still accepted.
                                isUpdating = true
                                // endpoint is optional and is read inside the coroutine. It is
                                // only handed to the delegate and the metadata, because the
                                // requestor cluster below is always opened on endpoint 0.
                                val endpoint = argMap["endpoint"] as Int?
                                deviceController.startOTAProvider(
                                    OTADelegate(
                                        nodeId,
                                        endpoint,
                                        imagePath,
                                        softwareVersion,
                                        softwareVersionString
                                    )
                                )
                                // The requestor cluster is opened on endpoint 0, whatever endpoint
                                // the call supplied.
                                val clusterOTASoftwareUpdateRequestor =
                                    ChipClusters.OtaSoftwareUpdateRequestorCluster(connected, 0)
                                val announceOTAProviderCallback = AnnounceOtaProviderCallback(this@FlutterMatterToolPlugin, nodeId )
                                clusterOTASoftwareUpdateRequestor.announceOTAProvider(
                                    announceOTAProviderCallback,
                                    providerNodeId,
                                    vendorId,
                                    1,
                                    getMetadataForOTARequestor(endpoint, 1),
                                    0
                                )
                                // Sent once the announcement has been issued. The outcome of the
                                // announcement is handled by AnnounceOtaProviderCallback, not by
                                // this reply.
                                resultSuccess(result, null)
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    // Controller interface
                    "openPairingWindow" -> {
                        // Open Pairing Window:
                        // Generate a random setup passcode, then read the commissioning window status of the node
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val duration = argMap["duration"]?.toString()?.toInt()
                        val iteration = argMap["iteration"]?.toString()?.toLong()
                        val discriminator = argMap["discriminator"]?.toString()?.toInt()
                        val androidShared = argMap["androidShared"]?.toString()?.toBoolean()
                        // When androidShared is true, Play services availability is checked before
                        // any other argument is validated.
                        if (androidShared == true && !onCheckGooglePlayServices()) {
                            resultSystemError(result, "Google Play services is not available")
                            return
                        }
                        // androidShared is not required; a missing value is passed to the callback
                        // as null.
                        if (nodeId == null || duration == null || iteration == null || discriminator == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val connected = getConnectedDevicePointer(nodeId, deviceController)
                                // A fresh passcode is generated for every call and handed to the
                                // callback. The status read decides whether the window is then
                                // opened with it.
                                val setupPassCode: Long = generateRandomSetupPasscode()

                                // read commissioning window status first
                                val clusterAdminCommissioning = ChipClusters.AdministratorCommissioningCluster(connected, 0)
                                // Only the window status is read here. ReadWindowStatusCallback
                                // receives everything it needs to continue, including the Result
                                // it replies through.
                                clusterAdminCommissioning.readWindowStatusAttribute(
                                    ReadWindowStatusCallback(
                                        deviceController,
                                        connected,
                                        duration,
                                        iteration,
                                        discriminator,
                                        setupPassCode,
                                        clusterAdminCommissioning,
                                        this@FlutterMatterToolPlugin, result, androidShared
                                    ))
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                        return
                    }
                    "updateCommissioningNetworkCredentials" -> {
                        // update network credentials for commissioning node
                        val networksCredentials = getNetworksCredentials(argMap)
                        // Unlike commissionDevice, credentials are required here. A null result
                        // from getNetworksCredentials is a parameter error.
                        if (networksCredentials == null) {
                            resultParameterError(result)
                            return
                        }
                        val commissioningDeviceController =
                            getCommissioningDeviceController()
                        if (commissioningDeviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        if (!isCommissioning) {
                            resultLogicError(result, "no commissioning device found")
                            return
                        }
                        // Runs synchronously. The reply reports only that the update was handed
                        // over, not that the device applied it.
                        commissioningDeviceController.updateCommissioningNetworkCredentials(networksCredentials)
                        resultSuccess(result, null)
                    }
                    // Matter device interface
                    "writeStartupOnOff" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        // value is optional. A missing value is passed as null to the attribute
                        // write.
                        val value = argMap["value"] as Int?
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterOnOff = ChipClusters.OnOffCluster(pointer, endpoint)
                                val writeStartUpOnOffCallback = WriteStartUpOnOffCallback(this@FlutterMatterToolPlugin, result)
                                clusterOnOff.writeStartUpOnOffAttribute(writeStartUpOnOffCallback, value)
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "goToLiftPercentage" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val value = argMap["value"] as Int?
                        val timedInvokeTimeoutMs = argMap["timedInvokeTimeoutMs"] as Int?
                        if (endpoint == null || nodeId == null || value == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterWindowCovering = ChipClusters.WindowCoveringCluster(pointer, endpoint)
                                // A supplied timedInvokeTimeoutMs selects the timed variant, which
                                // uses its own callback class. Without it, the plain command is
                                // sent.
                                if (timedInvokeTimeoutMs != null) {
                                    val goToLiftPercentageTimedCallback = GoToLiftPercentageTimedCallback(this@FlutterMatterToolPlugin, result)
                                    clusterWindowCovering.goToLiftPercentage(
                                        goToLiftPercentageTimedCallback,
                                        value,
                                        timedInvokeTimeoutMs
                                    )
                                } else {
                                    val goToLiftPercentageCallback = GoToLiftPercentageCallback(this@FlutterMatterToolPlugin, result)
                                    clusterWindowCovering.goToLiftPercentage(goToLiftPercentageCallback, value)
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "goToTiltPercentage" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val value = argMap["value"] as Int?
                        val timedInvokeTimeoutMs = argMap["timedInvokeTimeoutMs"] as Int?
                        if (endpoint == null || nodeId == null || value == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterWindowCovering = ChipClusters.WindowCoveringCluster(pointer, endpoint)
                                // Same rule as lift: the timed variant is used only when a timeout
                                // is given.
                                if (timedInvokeTimeoutMs != null) {
                                    val goToTiltPercentageTimedCallback = GoToTiltPercentageTimedCallback(this@FlutterMatterToolPlugin, result)
                                    clusterWindowCovering.goToTiltPercentage(
                                        goToTiltPercentageTimedCallback,
                                        value,
                                        timedInvokeTimeoutMs
                                    )
                                } else {
                                    val goToTiltPercentageCallback = GoToTiltPercentageCallback(this@FlutterMatterToolPlugin, result)
                                    clusterWindowCovering.goToTiltPercentage(goToTiltPercentageCallback, value)
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "upOrOpen" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val timedInvokeTimeoutMs = argMap["timedInvokeTimeoutMs"] as Int?
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterWindowCovering = ChipClusters.WindowCoveringCluster(pointer, endpoint)
                                // The timeout, when present, switches both the command overload
                                // and the callback type.
                                if (timedInvokeTimeoutMs != null) {
                                    clusterWindowCovering.upOrOpen(
                                        UpOrOpenTimedCallback(this@FlutterMatterToolPlugin, result),
                                        timedInvokeTimeoutMs
                                    )
                                } else {
                                    clusterWindowCovering.upOrOpen(UpOrOpenCallback(this@FlutterMatterToolPlugin, result))
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "downOrClose" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val timedInvokeTimeoutMs = argMap["timedInvokeTimeoutMs"] as Int?
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterWindowCovering = ChipClusters.WindowCoveringCluster(pointer, endpoint)
                                if (timedInvokeTimeoutMs != null) {
                                    clusterWindowCovering.downOrClose(
                                        DownOrCloseTimedCallback(this@FlutterMatterToolPlugin, result),
                                        timedInvokeTimeoutMs
                                    )
                                } else {
                                    clusterWindowCovering.downOrClose(DownOrCloseCallback(this@FlutterMatterToolPlugin, result))
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "stopMotion" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val timedInvokeTimeoutMs = argMap["timedInvokeTimeoutMs"] as Int?
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterWindowCovering = ChipClusters.WindowCoveringCluster(pointer, endpoint)
                                if (timedInvokeTimeoutMs != null) {
                                    clusterWindowCovering.stopMotion(
                                        StopMotionTimedCallback(this@FlutterMatterToolPlugin, result),
                                        timedInvokeTimeoutMs
                                    )
                                } else {
                                    clusterWindowCovering.stopMotion(StopMotionCallback(this@FlutterMatterToolPlugin, result))
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "readFabrics" -> {
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val connected = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterOperationalCredentials =
                                    ChipClusters.OperationalCredentialsCluster(connected, 0)
                                // Only the current fabric index is read first. The callback
                                // receives the cluster so that it can continue from there and send
                                // the reply.
                                clusterOperationalCredentials.readCurrentFabricIndexAttribute(
                                    ReadCurrentFabricIndexCallback(
                                        clusterOperationalCredentials,
                                        this@FlutterMatterToolPlugin,
                                        result
                                    )
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "removeFabric" -> {
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        // fabricIndex is parsed through toString(), so either Int or Long input is
                        // accepted.
                        val fabricIndex = argMap["fabricIndex"]?.toString()?.toInt()
                        if (nodeId == null || fabricIndex == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val connected = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterOperationalCredentials =
                                    ChipClusters.OperationalCredentialsCluster(connected, 0)
                                clusterOperationalCredentials.removeFabric(
                                    RemoveFabricCallback(this@FlutterMatterToolPlugin, result),
                                    fabricIndex
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "writeAttribute" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        // The ids pass through toString() so that both Int and Long values parse.
                        // endpoint is cast and must be an Int.
                        val attributeId = argMap["attributeId"]?.toString()?.toLong()
                        val clusterId = argMap["clusterId"]?.toString()?.toLong()
                        val timeoutMs = argMap["timeoutMs"] as Int?
                        if (endpoint == null || nodeId == null || attributeId == null || clusterId == null) {
                            resultParameterError(result)
                            return
                        }
                        val values: Map<*, *>? = argMap["value"] as Map<String, Any>?
                        val writeRequest = getAttributeWriteRequest(values, endpoint.toLong(), clusterId, attributeId)
                        // A value map that getAttributeWriteRequest cannot turn into a request is
                        // rejected before the controller is checked.
                        if (writeRequest == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                // A missing timeoutMs is sent as 0. The two branches differ only
                                // in that argument.
                                if (timeoutMs == null) {
                                    deviceController.write(
                                        WriteAttributeResultCallback(this@FlutterMatterToolPlugin, result),
                                        pointer, writeRequest, 0,
                                        0
                                    )
                                } else {
                                    deviceController.write(
                                        WriteAttributeResultCallback(this@FlutterMatterToolPlugin, result),
                                        pointer, writeRequest, 0,
                                        timeoutMs
                                    )
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "invokeCommand" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val commandId = argMap["commandId"]?.toString()?.toLong()
                        val clusterId = argMap["clusterId"]?.toString()?.toLong()
                        val timedInvokeTimeout = argMap["timedInvokeTimeout"] as Int?
                        if (endpoint == null || nodeId == null || commandId == null || clusterId == null) {
                            resultParameterError(result)
                            return
                        }
                        val values: Map<*, *>? = argMap["value"] as Map<String, Any>?
                        val cmdAttributeWriteRequest = getCmdAttributeWriteRequest(values, endpoint.toLong(), clusterId, commandId)
                        if (cmdAttributeWriteRequest == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                // A missing timedInvokeTimeout is sent as 0.
                                deviceController.invoke(
                                    InvokeResultCallback(this@FlutterMatterToolPlugin, result),
                                    pointer, cmdAttributeWriteRequest, timedInvokeTimeout ?: 0, 0
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "identify" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val identifyTime = argMap["identifyTime"]?.toString()?.toInt()
                        if (endpoint == null || nodeId == null || identifyTime == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterIdentify = ChipClusters.IdentifyCluster(pointer, endpoint)
                                clusterIdentify.identify(
                                    IdentifyCallback(this@FlutterMatterToolPlugin, result),
                                    identifyTime
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "writeUserLabelLabelList" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        // labelList is only null-checked here. Its shape is validated by the loop
                        // below.
                        val labelList = argMap["labelList"]
                        if (endpoint == null || nodeId == null || labelList == null) {
                            resultParameterError(result)
                            return
                        }
                        val labels = arrayListOf<ChipStructs.UserLabelClusterLabelStruct>()
                        var parsed = true
                        // If labelList is not a List, no labels are collected, and the empty-list
                        // check below rejects the call.
                        if (labelList is List<*>) {
                            // Items that are not maps are skipped; a map without string label/value fails parsing
                            for (item in labelList) {
                                // Items that are not maps are skipped silently, so they neither
                                // fail the call nor add a label.
                                if (item is Map<*, *>) {
                                    val itemMap = item as Map<String, Any>
                                    val labelValue = itemMap["label"]
                                    val valueValue = itemMap["value"]
                                    // Both label and value must be Strings. A map with any other
                                    // shape stops the loop and fails the whole call.
                                    if (labelValue is String && valueValue is String) {
                                        labels.add(ChipStructs.UserLabelClusterLabelStruct(labelValue, valueValue))
                                        continue;
                                    }
                                    parsed = false
                                    break;
                                }
                            }
                        }
                        // At least one valid label is required. A list of only non-map items is
                        // rejected just like a malformed one.
                        if (!parsed || labels.isEmpty()) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterUserLabel = ChipClusters.UserLabelCluster(pointer, endpoint)
                                clusterUserLabel.writeLabelListAttribute(
                                    WriteLabelListCallback(this@FlutterMatterToolPlugin, result),
                                    labels
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
