/*
 * Relays a Matter command invocation to a Flutter call: an exception becomes a logic error, and a
 * response succeeds only when its success code is zero.
 */
package com.miritor.flutter_matter_tool

import chip.devicecontroller.InvokeCallback
import chip.devicecontroller.model.InvokeElement
import io.flutter.plugin.common.MethodChannel

class InvokeCommandCallback(
    private val plugin: FlutterMatterToolPlugin,
    private val result: MethodChannel.Result
) : InvokeCallback {
  override fun onError(ex: Exception) {
    plugin.resultLogicError(result, ex.message)
  }

  override fun onResponse(invokeElement: InvokeElement, successCode: Long) {
    if (successCode == 0L) {
      plugin.resultSuccess(result, null)
    } else {
      // A nonzero code is passed back as the error's code, with a fixed message.
      plugin.resultError(result, successCode, "Invoke command failed.")
    }
  }

}
