package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ChipClusters
import io.flutter.plugin.common.MethodChannel
import java.util.Optional

class RemoveFabricCallback(
    private val plugin: FlutterMatterToolPlugin,
    private val result: MethodChannel.Result
) :
    ChipClusters.OperationalCredentialsCluster.NOCResponseCallback {
  /**
   * A NOC response with status 0 is success with no value; any other status is the device's
   * refusal and answers as an error. Only fabricIndex is logged.
   */
  override fun onSuccess(
      statusCode: Int?,
      fabricIndex: Optional<Int>,
      debugText: Optional<String>
  ) {
    if (statusCode != 0) {
      plugin.resultLogicError(result, "Remove fabric failed")
      return
    }
    Log.d("FlutterMatterToolPlugin", "remove fabric success: $fabricIndex")
    plugin.resultSuccess(result, null)
  }

  override fun onError(ex: Exception?) {
    Log.d("FlutterMatterToolPlugin", "remove fabric failed: " + ex?.message)
    // Flutter gets fixed text; the exception message is logged only.
    plugin.resultLogicError(result, "Remove fabric failed")
  }

}
