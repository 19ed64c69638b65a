// Stand-in for the CHIP SDK's matter.tlv (not served): TLV tags per the Matter core specification,
// Appendix A.2 / A.7.2 (anonymous, context-specific, common profile, implicit profile, fully qualified).
package matter.tlv

sealed class Tag

data object AnonymousTag : Tag()

data class ContextSpecificTag(val tagNumber: Int) : Tag() {
    init {
        require(tagNumber in 0..0xFF) { "context-specific tag number $tagNumber is not in 0..255" }
    }
}

data class CommonProfileTag(val size: Int, val tagNumber: UInt) : Tag() {
    init {
        checkProfileTag("common profile", size, tagNumber)
    }
}

data class ImplicitProfileTag(val size: Int, val tagNumber: UInt) : Tag() {
    init {
        checkProfileTag("implicit profile", size, tagNumber)
    }
}

data class FullyQualifiedTag(
    val size: Int,
    val vendorId: UShort,
    val profileNumber: UShort,
    val tagNumber: UInt,
) : Tag() {
    init {
        require(size == 6 || size == 8) { "fully qualified tag size must be 6 or 8 bytes, got $size" }
        require(size == 8 || tagNumber <= 0xFFFFu) { "tag number $tagNumber needs the 8-byte fully qualified form" }
    }
}

private fun checkProfileTag(kind: String, size: Int, tagNumber: UInt) {
    require(size == 2 || size == 4) { "$kind tag size must be 2 or 4 bytes, got $size" }
    require(size == 4 || tagNumber <= 0xFFFFu) { "$kind tag number $tagNumber needs the 4-byte form" }
}
