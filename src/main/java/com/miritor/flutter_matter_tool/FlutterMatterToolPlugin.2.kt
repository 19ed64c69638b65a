package com.miritor.flutter_matter_tool

import android.app.Application
import android.util.Log
import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.ThreadScanResult
import chip.devicecontroller.WiFiScanResult
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.ArrayList
import java.util.Optional

class FlutterMatterToolPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener, PluginRegistry.NewIntentListener,
    Application.ActivityLifecycleCallbacks {

    private val TAG = "FlutterMatterToolPlugin"

    private var isCommissioning = false
    private var commissioningNodeId: Long? = null

    private fun beforeCommission(nodeId: Long, deviceController: ChipDeviceController, sendDeviceAttestation: Boolean) {
        deviceController.setScanNetworksListener(object : ChipDeviceController.ScanNetworksListener {
            override fun onScanNetworksFailure(errorCode: Long) {
                runOnUIThread {
                    if (!isCommissioning) {
                        return@runOnUIThread
                    }
                    Log.d(TAG, "onScanNetworksFailure code: $errorCode")
                    invokeMethodOnUiThread("onNeedNetworkCredentials", null)
                }
            }

            override fun onScanNetworksSuccess(networkingStatus: Int?, debugText: Optional<String>, wiFiScanResults: Optional<ArrayList<WiFiScanResult>>, threadScanResults: Optional<ArrayList<ThreadScanResult>>) {
                runOnUIThread {
                    Log.d(TAG, "onScanNetworksSuccess networkingStatus:" + networkingStatus + " debugText: " + debugText + " wiFiScanResults: " + wiFiScanResults)
                    if (!isCommissioning) {
                        return@runOnUIThread
                    }
                    invokeMethodOnUiThread("onNeedNetworkCredentials", null)
                }
            }
        })

        deviceController.setDeviceAttestationDelegate(600) {
                devicePtr,
                attestationInfo,
                errorCode ->
            Log.i(
                TAG,
                "Device attestation errorCode: " + errorCode +
                        ", Look at 'src/credentials/attestation_verifier/DeviceAttestationVerifier.h' " +
                        "AttestationVerificationResult enum to understand the errors"
            )
            runOnUIThread {
                // A failed attestation is reported to Flutter unless sendDeviceAttestation is set;
                // otherwise commissioning continues.
                if (errorCode != 0L && !sendDeviceAttestation) {
                    invokeMethodOnUiThread("onDeviceAttestation", mapOf("nodeId" to nodeId))
                } else {
                    deviceController.continueCommissioning(devicePtr, true)
                }
            }
        }
        isCommissioning = true
        commissioningNodeId = nodeId
        setScreenOn(true)
    }
}
