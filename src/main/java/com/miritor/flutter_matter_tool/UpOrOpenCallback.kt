/*
 * Relays one command's CHIP cluster outcome to Flutter: both branches log under the plugin's tag,
 * then answer the held Result through a plugin helper.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ChipClusters
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges an upOrOpen command to its Flutter result; success returns null.
 */
class UpOrOpenCallback(private val plugin: FlutterMatterToolPlugin,
                        private val result: MethodChannel.Result) :
    ChipClusters.DefaultClusterCallback {
  override fun onSuccess() {
    Log.d("FlutterMatterToolPlugin", "upOrOpen command success")
    // A Flutter Result allows one reply, so each instance serves one call.
    plugin.resultSuccess(result, null)
  }

  override fun onError(ex: Exception) {
    Log.e("FlutterMatterToolPlugin", "upOrOpen command failure", ex)
    // Only the log keeps the exception; Flutter always receives "Control failed".
    plugin.resultLogicError(result, "Control failed")
  }
}
