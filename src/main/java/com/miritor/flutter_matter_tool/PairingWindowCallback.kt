/*
 * Completes the Flutter reply once a commissioning window opens without a prior revoke, handling
 * results the same way as PairingWindowAfterRevokeCallback. Failure becomes a logic error with the
 * status code. Success either goes to shareDeviceUsingGoogleSDK or returns the manual and QR
 * codes, and either code may be null.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.OpenCommissioningCallback
import io.flutter.plugin.common.MethodChannel

class PairingWindowCallback(
    private val plugin: FlutterMatterToolPlugin,
    private val result: MethodChannel.Result,
    private val androidShared: Boolean?,
    private val discriminator: Int?,
    private val setupPinCode: Long,
    private val duration: Int?
) :
    OpenCommissioningCallback {
    override fun onError(status: Int, deviceId: Long) {
        plugin.resultLogicError(
            result,
            "open commission window failed with code: $status"
        )
    }

    override fun onSuccess(
        deviceId: Long,
        manualPairingCode: String?,
        qrCode: String?
    ) {
        Log.d("FlutterMatterToolPlugin", "manualPairingCode:${manualPairingCode}, qrCode: $qrCode")
        // When androidShared is true, discriminator, PIN and duration are passed on for sharing.
        // The !! on discriminator or duration throws if that value is null.
        if (androidShared == true) {
            plugin.shareDeviceUsingGoogleSDK(result, discriminator!!, setupPinCode, duration!!, manualPairingCode, qrCode)
        } else {
            plugin.resultSuccess(
                result, mapOf(
                    "manualSetupCode" to manualPairingCode,
                    "qrCode" to qrCode
                )
            )
        }
    }
}
