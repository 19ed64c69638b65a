/*
 * Copies the seven fields of a parsed onboarding payload into an immutable value. Being a data
 * class, it gets equality, hashCode, toString and copy from those fields.
 */
package com.miritor.flutter_matter_tool

import matter.onboardingpayload.OnboardingPayload

/**
 * The device facts that a setup payload (QR code or manual pairing code) carries.
 */
data class CHIPDeviceInfo(
    val version: Int,
    val vendorId: Int,
    val productId: Int,
    val discriminator: Int,
    val setupPinCode: Long,
    val commissioningFlow: Int,
    val isShortDiscriminator: Boolean,
) {
    companion object {
        fun fromSetupPayload(payload: OnboardingPayload): CHIPDeviceInfo {
            return CHIPDeviceInfo(
                payload.version,
                payload.vendorId,
                payload.productId,
                payload.discriminator,
                payload.setupPinCode,
                payload.commissioningFlow,
                payload.hasShortDiscriminator,
            )
        }
    }
}
