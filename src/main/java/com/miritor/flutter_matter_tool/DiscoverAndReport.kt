/*
 * Starts commissionable-node discovery and replies success at once, with no discovered nodes; a
 * thrown exception is reported as a system error.
 */
package com.miritor.flutter_matter_tool

import chip.devicecontroller.ChipDeviceController
import io.flutter.plugin.common.MethodChannel

fun discoverAndReport(deviceController: ChipDeviceController, plugin: FlutterMatterToolPlugin, result: MethodChannel.Result) {
  try {
    deviceController.discoverCommissionableNodes()
    plugin.resultSuccess(result, null)
  } catch (e: Exception) {
    plugin.resultSystemError(result, e.message)
  }
}
