/*
 * Completes a Flutter call from an attribute write: an exception becomes a logic error, and a
 * response succeeds only with status Success.
 */
package com.miritor.flutter_matter_tool

import chip.devicecontroller.WriteAttributesCallback
import chip.devicecontroller.model.ChipAttributePath
import chip.devicecontroller.model.Status
import io.flutter.plugin.common.MethodChannel

class WriteAttributeCallback(
    private val plugin: FlutterMatterToolPlugin,
    private val result: MethodChannel.Result
) : WriteAttributesCallback {
  override fun onError(attributePath: ChipAttributePath?, ex: Exception) {
    plugin.resultLogicError(result, ex.message)
  }

  override fun onResponse(attributePath: ChipAttributePath, status: Status) {
    if (status.status ==  Status.Code.Success) {
      plugin.resultSuccess(result, null)
    } else {
      // Any other status reports its numeric id, widened to Long, as the error code.
      plugin.resultError(result, status.status.id.toLong(), "Write attribute failed.")
    }
  }

}
