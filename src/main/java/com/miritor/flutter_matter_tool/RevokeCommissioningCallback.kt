/*
 * Runs after a request to revoke the current commissioning window. On success it opens a new
 * window with the same pointer, duration, iteration, discriminator and PIN, and passes the outcome
 * to PairingWindowAfterRevokeCallback to complete the reply. On failure the reply ends with the
 * error message.
 */
package com.miritor.flutter_matter_tool

import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ChipDeviceController
import io.flutter.plugin.common.MethodChannel

class RevokeCommissioningCallback(private val deviceController: ChipDeviceController,
                                  private val devicePtr: Long,
                                  private val duration: Int?,
                                  private val iteration: Long?,
                                  private val discriminator: Int?,
                                  private val setupPinCode: Long,
                                  private val plugin: FlutterMatterToolPlugin,
                                  private val result: MethodChannel.Result,
                                  private val androidShared: Boolean?) :
    ChipClusters.DefaultClusterCallback {
    override fun onSuccess() {
        // This runs only after the revoke has succeeded. If duration, iteration or discriminator
        // is null, its !! throws here and no new window is requested.
        deviceController.openPairingWindowWithPINCallback(
            devicePtr,
            duration!!,
            iteration!!,
            discriminator!!,
            setupPinCode,
            PairingWindowAfterRevokeCallback(
                plugin,
                result,
                androidShared,
                discriminator,
                setupPinCode,
                duration,
            )
        )
    }

    override fun onError(error: Exception?) {
        plugin.resultLogicError(result, error?.message)
    }
}
