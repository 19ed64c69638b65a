/*
 * Reads attribute paths from a node once its connected device pointer has been obtained. It must
 * be called from a coroutine, and results return through a ReadReportCallback bound to the same
 * reply.
 */
package com.miritor.flutter_matter_tool

import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.model.ChipAttributePath
import io.flutter.plugin.common.MethodChannel

suspend fun readPathOnConnectedDevice(controller: ChipDeviceController,
                                      plugin: FlutterMatterToolPlugin,
                              nodeId: Long?,
                              attributePaths: List<ChipAttributePath>,
                              isFabricFiltered: Boolean?,
                              imTimeoutMs: Int?,
                              result: MethodChannel.Result) {
    // Any exception thrown before readPath returns is sent to the reply as a logic error. This
    // includes a null nodeId, isFabricFiltered or imTimeoutMs, and anything thrown while getting
    // the pointer.
    try {
        val callback = ReadReportCallback(plugin, result)
        val devicePointer = plugin.getConnectedDevicePointer(nodeId!!, controller)
        controller.readPath(callback, devicePointer,
            attributePaths, null,
            isFabricFiltered!!, imTimeoutMs!!)
    } catch (e: Exception) {
        plugin.resultLogicError(result, e.message)
    }
}
