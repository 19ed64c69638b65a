/*
 * Completes a pending Flutter call when the OFF command finishes: success with null, or a logic
 * error with a fixed message, while the exception itself is only logged.
 */
package com.miritor.flutter_matter_tool

import android.util.Log

import chip.devicecontroller.ChipClusters

import io.flutter.plugin.common.MethodChannel

class TurnOffCommandCallback(
    private val plugin: FlutterMatterToolPlugin,
    private val result: MethodChannel.Result,
) : ChipClusters.DefaultClusterCallback {
    override fun onSuccess() {
        Log.d("FlutterMatterToolPlugin", "OFF command success")
        plugin.resultSuccess(result, null)
    }

    override fun onError(error: Exception) {
        Log.e("FlutterMatterToolPlugin", "OFF command failure", error)
        plugin.resultLogicError(result, "failed to turn off device")
    }
}
