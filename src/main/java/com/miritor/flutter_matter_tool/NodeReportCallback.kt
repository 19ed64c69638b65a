/*
 * Pushes reports for a node to the Dart side as "onReport" method calls rather than answering a
 * single reply. Each non-null NodeState is converted with getNodeStateResultWithState and sent
 * with nodeId, which may be null. Errors are only logged, and null states are ignored.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ReportCallback
import chip.devicecontroller.model.ChipAttributePath
import chip.devicecontroller.model.ChipEventPath
import chip.devicecontroller.model.NodeState

class NodeReportCallback(
    private val plugin: FlutterMatterToolPlugin,
    private val nodeId: Long?): ReportCallback {
    override fun onError(
        attributePath: ChipAttributePath?,
        eventPath: ChipEventPath?,
        ex: Exception
    ) {
        // An error may carry an attribute path, an event path, both or neither. Each path that is
        // present gets its own log line, and an error with neither path is not logged.
        attributePath?.let { Log.e("FlutterMatterToolPlugin", "Report error for $attributePath: $ex") }
        eventPath?.let { Log.e("FlutterMatterToolPlugin", "Report error for $eventPath: $ex") }
    }

    override fun onReport(nodeState: NodeState?) {
        if (nodeState != null) {
            Log.d("FlutterMatterToolPlugin", "onReport")
            plugin.invokeMethodOnUiThread(
                "onReport", mapOf(
                    "nodeId" to nodeId,
                    "value" to plugin.getNodeStateResultWithState(nodeState)
                )
            )
        }
    }

}
