// Stand-in for the CHIP SDK's matter.onboardingpayload (not served): the encodings shared by the parser
// and the generators (Matter core specification §5.1): packed QR bit layout, Base38, Verhoeff.
package matter.onboardingpayload

import java.io.ByteArrayOutputStream

internal const val QR_PREFIX = "MT:"
internal const val PACKED_BYTES = 11 // 88 bits: the QR code's bit fields and padding

// Bit offsets (from the least significant bit of byte 0) and widths of the QR code's fields.
internal const val VERSION_BIT = 0
internal const val VENDOR_BIT = 3
internal const val PRODUCT_BIT = 19
internal const val FLOW_BIT = 35
internal const val CAPABILITIES_BIT = 37
internal const val DISCRIMINATOR_BIT = 45
internal const val PASSCODE_BIT = 57

internal fun ByteArray.putBits(offset: Int, count: Int, value: Long) {
    for (i in 0 until count) {
        if ((value ushr i) and 1L != 0L) {
            val bit = offset + i
            this[bit / 8] = (this[bit / 8].toInt() or (1 shl (bit % 8))).toByte()
        }
    }
}

internal fun ByteArray.getBits(offset: Int, count: Int): Long {
    var value = 0L
    for (i in 0 until count) {
        val bit = offset + i
        if ((this[bit / 8].toInt() shr (bit % 8)) and 1 != 0) value = value or (1L shl i)
    }
    return value
}

/** Checks the fields a pairing code carries; a QR code needs the full 12-bit discriminator. */
internal fun OnboardingPayload.checkForCode(qrCode: Boolean) {
    require(version == 0) { "onboarding payload version must be 0, got $version" }
    require(vendorId in 0..0xFFFF) { "vendor ID $vendorId is not a 16-bit value" }
    require(productId in 0..0xFFFF) { "product ID $productId is not a 16-bit value" }
    require(commissioningFlow in 0..2) { "commissioning flow $commissioningFlow is not 0, 1 or 2" }
    require(!(qrCode && hasShortDiscriminator)) { "a QR code needs the full 12-bit discriminator, not a short one" }
    val max = if (hasShortDiscriminator) 0xF else 0xFFF
    require(discriminator in 0..max) { "discriminator $discriminator is not in 0..$max" }
    require(OnboardingPayload.isValidSetupPIN(setupPinCode)) { "invalid setup passcode $setupPinCode" }
}

/** Base38 (spec §5.1): each 3 bytes (little-endian) become 5 characters, 2 bytes 4, 1 byte 2. */
internal object Base38 {
    private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-."
    private val CHARS = intArrayOf(0, 2, 4, 5) // characters for a chunk of 0..3 bytes

    fun encode(data: ByteArray): String = buildString {
        for (i in data.indices step 3) {
            val n = minOf(3, data.size - i)
            var v = 0
            for (j in 0 until n) v = v or ((data[i + j].toInt() and 0xFF) shl (8 * j))
            repeat(CHARS[n]) {
                append(ALPHABET[v % 38])
                v /= 38
            }
        }
    }

    fun decode(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        for (i in text.indices step 5) {
            val chunk = text.substring(i, minOf(i + 5, text.length))
            val n = CHARS.indexOf(chunk.length)
            require(n > 0) { "invalid Base38 length ${text.length}: a final chunk of ${chunk.length} character(s)" }
            var v = 0L
            for (k in chunk.indices.reversed()) {
                val d = ALPHABET.indexOf(chunk[k])
                require(d >= 0) { "invalid Base38 character '${chunk[k]}' at position ${i + k} of the payload" }
                v = v * 38 + d
            }
            require(v < 1L shl (8 * n)) { "Base38 chunk \"$chunk\" at position $i does not fit in $n byte(s)" }
            repeat(n) { out.write((v ushr (8 * it)).toInt() and 0xFF) }
        }
        return out.toByteArray()
    }
}

/** The Verhoeff check digit (dihedral group D5) that ends a manual pairing code (spec §5.1). */
internal object Verhoeff {
    private val MULTIPLY = "0123456789" + "1234067895" + "2340178956" + "3401289567" + "4012395678" +
        "5987604321" + "6598710432" + "7659821043" + "8765932104" + "9876543210"
    private const val PERMUTE = "1576283094"
    private const val INVERSE = "0432156789"

    private fun permute(times: Int, digit: Int): Int {
        var d = digit
        repeat(times % 8) { d = PERMUTE[d] - '0' }
        return d
    }

    private fun checksum(digits: String, shift: Int): Int =
        digits.reversed().foldIndexed(0) { i, c, ch -> MULTIPLY[c * 10 + permute(i + shift, ch - '0')] - '0' }

    fun checkDigit(digits: String): Char = INVERSE[checksum(digits, 1)]
}
