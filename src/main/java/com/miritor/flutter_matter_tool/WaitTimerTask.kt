/*
 * When the timer fires, posts to the UI thread and reports an OTA logic error for the node only if
 * the plugin is still updating.
 */
package com.miritor.flutter_matter_tool

import android.util.Log

import java.util.TimerTask

class WaitTimerTask(
    private val plugin: FlutterMatterToolPlugin,
    private val nodeId: Long,
    private val message: String,
) : TimerTask() {
    override fun run() {
        plugin.activity?.runOnUiThread kt@{
            // A timer that fires after the update has ended does nothing.
            if (!plugin.isUpdating) {
                return@kt
            }
            Log.d("FlutterMatterToolPlugin", "waitTimer scheduled")
            plugin.otaError(nodeId, FlutterMatterToolPlugin.ERROR_CODE_LOGIC, message)
        }
    }
}
