/*
 * Turns the controller's connected-device callback into a coroutine result. A connection resumes
 * the continuation with the device pointer, and a failure resumes it with an IllegalStateException
 * that names the node.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.GetConnectedDeviceCallbackJni
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ConnectedDevicePointerCallback(private val continuation: Continuation<Long>) :
  GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback {

  override fun onDeviceConnected(devicePointer: Long) {
    Log.d("FlutterMatterToolPlugin", "Got connected device pointer")
    continuation.resume(devicePointer)
  }

  /**
   * The original exception is only logged; the caller receives just the message built from nodeId.
   */
  override fun onConnectionFailure(nodeId: Long, error: Exception) {
    val errMsg = "Unable to get connected device with nodeId $nodeId"
    Log.e("FlutterMatterToolPlugin", errMsg, error)
    continuation.resumeWithException(IllegalStateException(errMsg))
  }
}
