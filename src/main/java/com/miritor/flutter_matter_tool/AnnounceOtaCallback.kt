/*
 * Handles the reply to an OTA provider announcement sent to nodeId. On success it keeps the screen
 * on and starts the plugin's wait timer for that node. On failure it reports a system-coded OTA
 * error carrying the exception message.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ChipClusters

class AnnounceOtaCallback(private val plugin: FlutterMatterToolPlugin,
                          private val nodeId: Long) :
    ChipClusters.DefaultClusterCallback {
    override fun onSuccess() {
        Log.d("FlutterMatterToolPlugin", "announceOTAProvider success")
        plugin.setScreenOn(true)
        plugin.startWaitTimer("Waiting for querying image timeout", nodeId)
    }

    override fun onError(error: Exception?) {
        Log.e("FlutterMatterToolPlugin", "announceOTAProvider failed: $error")
        plugin.otaError(nodeId, FlutterMatterToolPlugin.ERROR_CODE_SYSTEM, error?.message)
    }
}
