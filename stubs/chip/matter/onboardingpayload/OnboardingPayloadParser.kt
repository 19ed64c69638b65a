// Stand-in for the CHIP SDK's matter.onboardingpayload (not served): parses the QR code ("MT:" + Base38)
// and the 11/21-digit manual pairing code of the Matter core specification §5.1.
package matter.onboardingpayload

import matter.tlv.AnonymousTag
import matter.tlv.TlvReader

class OnboardingPayloadParser {
    fun parseQrCode(qrCodeString: String): OnboardingPayload {
        val text = qrCodeString.trim()
        require(text.startsWith(QR_PREFIX)) { "QR code payload must start with \"$QR_PREFIX\": \"$qrCodeString\"" }
        val body = text.substring(QR_PREFIX.length)
        require('*' !in body) { "QR code holds several onboarding payloads ('*'); only one is supported" }
        val data = Base38.decode(body)
        require(data.size >= PACKED_BYTES) { "QR code payload has ${data.size} byte(s); at least $PACKED_BYTES are needed" }
        val capabilities = data.getBits(CAPABILITIES_BIT, 8).toInt()
        val payload = OnboardingPayload(
            version = data.getBits(VERSION_BIT, 3).toInt(),
            vendorId = data.getBits(VENDOR_BIT, 16).toInt(),
            productId = data.getBits(PRODUCT_BIT, 16).toInt(),
            commissioningFlow = data.getBits(FLOW_BIT, 2).toInt(),
            discoveryCapabilities = DiscoveryCapability.entries.filter { (capabilities shr it.ordinal) and 1 != 0 }.toMutableSet(),
            discriminator = data.getBits(DISCRIMINATOR_BIT, 12).toInt(),
            setupPinCode = data.getBits(PASSCODE_BIT, 27),
        )
        payload.checkForCode(qrCode = true)
        // The extension TLV is only checked for shape and then dropped, unlike the SDK's parser,
        // which keeps its elements as the payload's optional data.
        if (data.size > PACKED_BYTES) {
            // Optional extension data: one anonymous TLV structure.
            try {
                val reader = TlvReader(data.copyOfRange(PACKED_BYTES, data.size))
                reader.enterStructure(AnonymousTag)
                reader.exitContainer()
                require(reader.isEndOfTlv()) { "bytes after the structure" }
            } catch (e: RuntimeException) {
                throw IllegalArgumentException("QR code has invalid TLV extension data: ${e.message}", e)
            }
        }
        return payload
    }

    /** Dashes and spaces are ignored. */
    fun parseManualPairingCode(manualPairingCode: String, allowInvalidPayload: Boolean): OnboardingPayload {
        val digits = manualPairingCode.filter { it != '-' && it != ' ' }
        require(digits.isNotEmpty() && digits.all { it in '0'..'9' }) {
            "manual pairing code must hold only digits, dashes and spaces: \"$manualPairingCode\""
        }
        val first = digits[0] - '0'
        require(first <= 7) { "manual pairing code starts with reserved digit $first" }
        val hasVidPid = first and 4 != 0
        val length = if (hasVidPid) 21 else 11
        require(digits.length == length) {
            "manual pairing code has ${digits.length} digits; $length expected when the first digit is $first"
        }
        val check = Verhoeff.checkDigit(digits.dropLast(1))
        require(digits.last() == check) { "manual pairing code check digit ${digits.last()} is wrong (expected $check)" }
        val chunk2 = digits.substring(1, 6).toInt()
        val chunk3 = digits.substring(6, 10).toInt()
        require(chunk2 <= 0xFFFF) { "manual pairing code digits 2-6 ($chunk2) exceed 16 bits" }
        require(chunk3 <= 0x1FFF) { "manual pairing code digits 7-10 ($chunk3) exceed 13 bits" }
        val payload = OnboardingPayload(
            discriminator = ((first and 3) shl 2) or (chunk2 shr 14),
            hasShortDiscriminator = true,
            setupPinCode = (chunk3.toLong() shl 14) or (chunk2 and 0x3FFF).toLong(),
        )
        if (hasVidPid) {
            payload.vendorId = digits.substring(10, 15).toInt()
            payload.productId = digits.substring(15, 20).toInt()
            // The code tells only that the flow is not standard.
            payload.commissioningFlow = CommissioningFlow.CUSTOM.value
            require(payload.vendorId <= 0xFFFF) { "vendor ID ${payload.vendorId} exceeds 16 bits" }
            require(payload.productId <= 0xFFFF) { "product ID ${payload.productId} exceeds 16 bits" }
        }
        // allowInvalidPayload is ignored and the passcode is always checked, unlike the SDK's
        // parser, which skips that validity check when the flag is true.
        require(OnboardingPayload.isValidSetupPIN(payload.setupPinCode)) {
            "invalid setup passcode ${payload.setupPinCode}"
        }
        return payload
    }
}
