/*
 * Reports one command's CHIP cluster outcome back to Flutter: either branch logs under the
 * plugin's tag and then answers the held Result through a plugin helper.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ChipClusters
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges a stopMotion command to its Flutter result; success returns null.
 */
class StopMotionCallback(private val plugin: FlutterMatterToolPlugin,
                          private val result: MethodChannel.Result) :
    ChipClusters.DefaultClusterCallback {
  override fun onSuccess() {
    Log.d("FlutterMatterToolPlugin", "stopMotion command success")
    // A Flutter Result accepts a single reply, so use one instance per call.
    plugin.resultSuccess(result, null)
  }

  override fun onError(ex: Exception) {
    Log.e("FlutterMatterToolPlugin", "stopMotion command failure", ex)
    // Only the log keeps the exception; Flutter always receives "Control failed".
    plugin.resultLogicError(result, "Control failed")
  }
}
