/*
 * Starts unpairing a node and leaves the Flutter result to the callback; a null nodeId or a thrown
 * exception becomes a logic error at once.
 */
package com.miritor.flutter_matter_tool

import chip.devicecontroller.ChipDeviceController

import io.flutter.plugin.common.MethodChannel

fun unpairDevice(
    controller: ChipDeviceController,
    nodeId: Long?,
    plugin: FlutterMatterToolPlugin,
    result: MethodChannel.Result,
) {
    try {
        controller.unpairDeviceCallback(nodeId!!, UnpairDeviceCallbackImpl(plugin, result))
    } catch (e: Exception) {
        plugin.resultLogicError(result, e.message)
    }
}
