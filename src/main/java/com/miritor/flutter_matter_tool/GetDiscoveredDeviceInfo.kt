/*
 * Looks up a device the controller has discovered, by index, and answers the Flutter call with a
 * map of its identity fields, or with null if no device is at that index.
 */
package com.miritor.flutter_matter_tool

import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.CommissioningWindowStatus

import io.flutter.plugin.common.MethodChannel

fun getDiscoveredDeviceInfo(
    controller: ChipDeviceController,
    idx: Int?,
    plugin: FlutterMatterToolPlugin,
    result: MethodChannel.Result,
) {
    try {
        // A null idx throws here, and the catch turns that into a system error.
        val device = controller.getDiscoveredDevice(idx!!)
        var res: Map<String, Any>? = null
        if (device != null) {
            // commissioningMode becomes true for any window status other than WindowNotOpen.
            res = mapOf(
                "instanceName" to device.instanceName,
                "vendorID" to device.vendorId,
                "productID" to device.productId,
                "discriminator" to device.discriminator,
                "commissioningMode" to (device.commissioningMode != CommissioningWindowStatus.WindowNotOpen),
            )
        }

        plugin.resultSuccess(result, res)
    } catch (e: Exception) {
        plugin.resultSystemError(result, e.message)
    }
}
