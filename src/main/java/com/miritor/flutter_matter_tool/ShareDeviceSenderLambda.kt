/*
 * Takes the IntentSender produced for device sharing, launches it from the plugin's activity, then
 * answers the Flutter call with the pairing codes given at construction.
 */
package com.miritor.flutter_matter_tool

import android.content.IntentSender
import android.util.Log

import io.flutter.plugin.common.MethodChannel

internal class ShareDeviceSenderLambda(
    private val result: MethodChannel.Result,
    private val plugin: FlutterMatterToolPlugin,
    private val manualPairingCode: String?,
    private val qrCode: String?,
) : (IntentSender) -> Unit {
    override fun invoke(intentSender: IntentSender) {
        Log.d("FlutterMatterToolPlugin", "ShareDevice: Success getting the IntentSender: result [$result]")
        // multiAdminRequestCode marks this launch in the activity's result callback.
        plugin.activity?.startIntentSenderForResult(
            intentSender,
            plugin.multiAdminRequestCode,
            null,
            0,
            0,
            0,
        )
        // Success is sent right after the launch, without waiting for that activity result.
        plugin.resultSuccess(
            result,
            mapOf(
                "manualSetupCode" to manualPairingCode,
                "qrCode" to qrCode,
            ),
        )
    }
}
