/*
 * Completes a Flutter call for a cluster command that returns no data: success answers with null,
 * and failure as a logic error with the exception message.
 */
package com.miritor.flutter_matter_tool

import chip.devicecontroller.ChipClusters
import io.flutter.plugin.common.MethodChannel

class SimpleCommandCallback(
        private val plugin: FlutterMatterToolPlugin,
        private val result: MethodChannel.Result
) : ChipClusters.DefaultClusterCallback {
    override fun onError(ex: Exception?) {
        plugin.resultLogicError(result, ex?.message)
    }
    override fun onSuccess() {
        plugin.resultSuccess(result, null)
    }
}
