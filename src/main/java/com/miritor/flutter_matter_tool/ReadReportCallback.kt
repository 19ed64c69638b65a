/*
 * Completes a Flutter reply with the result of a path read. A non-null NodeState is converted and
 * returned as success. A null state, or an error tied to neither an attribute path nor an event
 * path, ends the reply as "read path failed".
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ReportCallback
import chip.devicecontroller.model.ChipAttributePath
import chip.devicecontroller.model.ChipEventPath
import chip.devicecontroller.model.NodeState
import io.flutter.plugin.common.MethodChannel

class ReadReportCallback(private val plugin: FlutterMatterToolPlugin,
    private val result: MethodChannel.Result): ReportCallback {
    override fun onError(
        attributePath: ChipAttributePath?,
        eventPath: ChipEventPath?,
        ex: Exception
    ) {
        Log.e("FlutterMatterToolPlugin", "Report error for eventPath: $eventPath attributePath: $attributePath: $ex")
        // Errors tied to a specific path are only logged and leave the reply open for onReport.
        if (attributePath == null && eventPath == null) {
            plugin.resultLogicError(result, "read path failed")
        }
    }

    override fun onReport(nodeState: NodeState?) {
        if (nodeState == null) {
            plugin.resultLogicError(result, "read path failed")
        } else {
            Log.d("FlutterMatterToolPlugin", "onReadReport")
            plugin.resultSuccess(result, plugin.getNodeStateResultWithState(nodeState))
        }
    }

}
