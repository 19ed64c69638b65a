/*
 * Gives the command one answer on the Flutter result through the plugin's resultSuccess and
 * resultLogicError helpers. It keeps no state beyond the plugin and result passed in, so each
 * command gets a fresh instance.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ChipClusters
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges a downOrClose command to its Flutter result; success returns no value.
 */
class DownOrCloseTimedCallback(private val plugin: FlutterMatterToolPlugin,
                           private val result: MethodChannel.Result) :
    ChipClusters.DefaultClusterCallback {
  override fun onSuccess() {
    // The log text is the same as DownOrCloseCallback's, so the log does not show which of the two
    // classes handled a command.
    Log.d("FlutterMatterToolPlugin", "downOrClose command success")
    // The value is null, so Dart sees a successful command that returns null.
    plugin.resultSuccess(result, null)
  }

  override fun onError(ex: Exception) {
    Log.e("FlutterMatterToolPlugin", "downOrClose command failure", ex)
    // The exception stays in the log; Flutter always gets "Control failed".
    plugin.resultLogicError(result, "Control failed")
  }
}
