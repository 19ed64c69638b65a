// Stand-in for the CHIP SDK's matter.onboardingpayload (not served): the onboarding payload of the
// Matter core specification §5.1 (version, VID/PID, flow, discovery capabilities, discriminator, passcode).
package matter.onboardingpayload

/** Rendezvous methods; the ordinal is the bit in the discovery capabilities bitmask. */
enum class DiscoveryCapability { SOFT_AP, BLE, ON_NETWORK }

/**
 * Flow 1 has no entry here, unlike the SDK's enum, which defines USER_ACTION_REQUIRED(1);
 * checkForCode still accepts 1.
 */
enum class CommissioningFlow(val value: Int) { STANDARD(0), CUSTOM(2) }

enum class OptionalQRCodeInfoType { TYPE_UNKNOWN, TYPE_STRING, TYPE_INT32, TYPE_INT64, TYPE_UINT32, TYPE_UINT64 }

/**
 * With hasShortDiscriminator, discriminator holds the short (4-bit) form: the upper 4 bits of the
 * 12-bit discriminator, as a manual pairing code carries it.
 */
class OnboardingPayload(
    val version: Int = 0,
    var vendorId: Int = 0,
    var productId: Int = 0,
    var commissioningFlow: Int = 0,
    val discoveryCapabilities: MutableSet<DiscoveryCapability> = mutableSetOf(),
    val discriminator: Int,
    val hasShortDiscriminator: Boolean = false,
    val setupPinCode: Long,
) {
    companion object {
        /** 1..99999998, except 11111111, 22222222, ..., 88888888, 12345678 and 87654321 (spec §5.1). */
        @JvmStatic
        fun isValidSetupPIN(setupPIN: Long): Boolean =
            setupPIN in 1..99999998 && setupPIN % 11111111L != 0L && setupPIN != 12345678L && setupPIN != 87654321L
    }
}
