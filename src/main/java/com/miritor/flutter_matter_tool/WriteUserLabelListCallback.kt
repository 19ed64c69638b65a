/*
 * Completes a Flutter call after a user label list write: success answers with null, and failure
 * as a logic error carrying the exception message.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ChipClusters
import io.flutter.plugin.common.MethodChannel

class WriteUserLabelListCallback(
        private val plugin: FlutterMatterToolPlugin,
        private val result: MethodChannel.Result
) :
        ChipClusters.DefaultClusterCallback {
  override fun onSuccess() {
    plugin.resultSuccess(result, null)
  }

  override fun onError(ex: Exception?) {
    plugin.resultLogicError(result, ex?.message)
    // The failure is logged only after the error reply has been sent.
    Log.d("FlutterMatterToolPlugin", "writeUserLabelLabelList falied: error is $ex")
  }
}
