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
   * Any NOC response counts as success with no value; only fabricIndex is logged.
   */
  override fun onSuccess(
      statusCode: Int?,
      fabricIndex: Optional<Int>,
      debugText: Optional<String>
  ) {
    Log.d("FlutterMatterToolPlugin", "remove fabric success: $fabricIndex")
    plugin.resultSuccess(result, null)
  }

  override fun onError(ex: Exception?) {
    Log.d("FlutterMatterToolPlugin", "remove fabric failed: " + ex?.message)
    // Flutter gets fixed text; the exception message is logged only.
    plugin.resultLogicError(result, "Remove fabric failed")
  }

}
