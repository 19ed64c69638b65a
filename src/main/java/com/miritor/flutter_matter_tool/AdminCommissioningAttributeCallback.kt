/*
 * Opens a commissioning window on a device after checking an integer attribute value it has read.
 * When the value is 0 or 3, it calls openPairingWindowWithPINCallback directly with a
 * PairingWindowCallback. For any other value, it first revokes through
 * RevokeCommissioningCallback, which opens the window once the revoke succeeds. Both paths finish
 * by completing the same MethodChannel.Result, and a failed read completes that result at once.
 */
package com.miritor.flutter_matter_tool

import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ChipDeviceController
import io.flutter.plugin.common.MethodChannel

class AdminCommissioningAttributeCallback(private val deviceController: ChipDeviceController,
                                          private val devicePtr: Long,
                                          private val duration: Int?,
                                          private val iteration: Long?,
                                          private val discriminator: Int?,
                                          private val setupPinCode: Long,
                                          private val cluster: ChipClusters.AdministratorCommissioningCluster,
                                          private val plugin: FlutterMatterToolPlugin,
                                          private val result: MethodChannel.Result,
                                          private val androidShared: Boolean?) :
    ChipClusters.IntegerAttributeCallback {
    override fun onSuccess(value: Int) {
        if (value == 0 || value == 3) {
            // duration, iteration and discriminator must be non-null here. If any is null, its !!
            // throws NullPointerException before a window is requested.
            deviceController.openPairingWindowWithPINCallback(
                devicePtr,
                duration!!,
                iteration!!,
                discriminator!!,
                setupPinCode,
                PairingWindowCallback(plugin, result, androidShared, discriminator, setupPinCode, duration,)
            )
        } else {
            // Another commissioning window is open: revoke it first, then open a new one
            cluster.revokeCommissioning(RevokeCommissioningCallback(deviceController,
                devicePtr,
                duration,
                iteration,
                discriminator,
                setupPinCode,
                plugin,
                result,
                androidShared), 10000)
        }
    }

    /**
     * A failed attribute read is reported with its message, which may be null, and no revoke or
     * open is attempted.
     */
    override fun onError(error: Exception?) {
        plugin.resultLogicError(result, error?.message)
    }
}
