// Stand-in for the CHIP SDK's matter.onboardingpayload (not served): generates the QR code ("MT:" + Base38)
// and the 11-digit manual pairing code (Verhoeff check digit) of the Matter core specification §5.1.
package matter.onboardingpayload

class QRCodeOnboardingPayloadGenerator(private val payload: OnboardingPayload) {
    fun payloadBase38Representation(): String {
        payload.checkForCode(qrCode = true)
        val data = ByteArray(PACKED_BYTES)
        data.putBits(VERSION_BIT, 3, payload.version.toLong())
        data.putBits(VENDOR_BIT, 16, payload.vendorId.toLong())
        data.putBits(PRODUCT_BIT, 16, payload.productId.toLong())
        data.putBits(FLOW_BIT, 2, payload.commissioningFlow.toLong())
        data.putBits(CAPABILITIES_BIT, 8, payload.discoveryCapabilities.sumOf { 1L shl it.ordinal })
        data.putBits(DISCRIMINATOR_BIT, 12, payload.discriminator.toLong())
        data.putBits(PASSCODE_BIT, 27, payload.setupPinCode)
        return QR_PREFIX + Base38.encode(data)
    }
}

/** 11 digits, for the standard flow, from the upper 4 bits of the 12-bit discriminator. */
class ManualOnboardingPayloadGenerator(private val payload: OnboardingPayload) {
    /**
     * The result is always 11 digits, unlike the SDK's generator, which writes the 21-digit form
     * with vendor and product IDs for any non-standard flow.
     */
    fun payloadDecimalStringRepresentation(): String {
        payload.checkForCode(qrCode = false)
        val short = payload.discriminator shr 8
        val pin = payload.setupPinCode
        val digits = buildString {
            append(short shr 2)
            append((((short and 3) shl 14) or (pin and 0x3FFF).toInt()).toString().padStart(5, '0'))
            append((pin shr 14).toString().padStart(4, '0'))
        }
        return digits + Verhoeff.checkDigit(digits)
    }
}
