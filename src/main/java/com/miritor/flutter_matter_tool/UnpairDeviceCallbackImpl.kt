/*
 * Settles the Flutter result for an unpair request: success with null, or an error whose code is
 * the controller's status widened to Long.
 */
package com.miritor.flutter_matter_tool

import android.util.Log

import chip.devicecontroller.UnpairDeviceCallback

import io.flutter.plugin.common.MethodChannel

class UnpairDeviceCallbackImpl(
    private val plugin: FlutterMatterToolPlugin,
    private val result: MethodChannel.Result,
) : UnpairDeviceCallback {
    /**
     * deviceId is only logged and never reaches the Flutter side.
     */
    override fun onError(status: Int, deviceId: Long) {
        Log.d("FlutterMatterToolPlugin", "onError : $deviceId, $status")
        plugin.resultError(result, status.toLong(), "failed to unpair device")
    }

    override fun onSuccess(deviceId: Long) {
        Log.d("FlutterMatterToolPlugin", "onSuccess : $deviceId")
        plugin.resultSuccess(result, null)
    }
}
