/*
 * Completes a Flutter reply for a start-up on/off attribute write. Success returns null. Failure
 * logs the exception but returns a fixed message instead of the exception's text.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ChipClusters
import io.flutter.plugin.common.MethodChannel

class StartUpOnOffCallback(private val plugin: FlutterMatterToolPlugin,
                                private val result: MethodChannel.Result) :
    ChipClusters.DefaultClusterCallback {
    override fun onSuccess() {
        Log.d("FlutterMatterToolPlugin", "writeStartUpOnOffAttribute command success")
        plugin.resultSuccess(result, null)
    }

    override fun onError(ex: Exception?) {
        Log.e("FlutterMatterToolPlugin", "writeStartUpOnOffAttribute command failure", ex)
        plugin.resultLogicError(result, "Set start up on/off failed")
    }
}
