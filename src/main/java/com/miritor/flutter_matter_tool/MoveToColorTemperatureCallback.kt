/*
 * Completes a Flutter reply for a move-to-color-temperature command. Success returns null, and
 * failure is logged and returned as a logic error carrying the exception's message.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ChipClusters
import io.flutter.plugin.common.MethodChannel

class MoveToColorTemperatureCallback(private val plugin: FlutterMatterToolPlugin,
                          private val result: MethodChannel.Result) : ChipClusters.DefaultClusterCallback {
    override fun onSuccess() {
        plugin.resultSuccess(result, null)
    }

    override fun onError(ex: Exception) {
        Log.e("FlutterMatterToolPlugin", "moveToColorTemperature command failure", ex)
        plugin.resultLogicError(result, ex.message)
    }
}
