// Stand-in for the CHIP SDK's matter.tlv (not served): the element values of a Matter TLV stream
// (Matter core specification, Appendix A.7.1), plus Element and the codec's exceptions.
package matter.tlv

sealed class Value {
    /** The primitive held (Long for both integer kinds), or null for null and container markers. */
    abstract fun toAny(): Any?
}

data class IntValue(val value: Long) : Value() {
    override fun toAny(): Any? = value
}

/** An unsigned integer; a value above Long.MAX_VALUE keeps its 64 bits (read it with toULong()). */
data class UnsignedIntValue(val value: Long) : Value() {
    override fun toAny(): Any? = value
}

data class BooleanValue(val value: Boolean) : Value() {
    override fun toAny(): Any? = value
}

data class FloatValue(val value: Float) : Value() {
    override fun toAny(): Any? = value
}

data class DoubleValue(val value: Double) : Value() {
    override fun toAny(): Any? = value
}

data class Utf8StringValue(val value: String) : Value() {
    override fun toAny(): Any? = value
}

class ByteStringValue(val value: ByteArray) : Value() {
    override fun toAny(): Any? = value
    override fun equals(other: Any?) = other is ByteStringValue && value.contentEquals(other.value)
    override fun hashCode() = value.contentHashCode()
    override fun toString() = "ByteStringValue(${value.joinToString("") { "%02x".format(it) }})"
}

data object NullValue : Value() {
    override fun toAny(): Any? = null
}

data object StructureValue : Value() {
    override fun toAny(): Any? = null
}

data object ArrayValue : Value() {
    override fun toAny(): Any? = null
}

data object ListValue : Value() {
    override fun toAny(): Any? = null
}

data object EndOfContainerValue : Value() {
    override fun toAny(): Any? = null
}

class Element(val tag: Tag, val value: Value)

class TlvEncodingException(message: String) : RuntimeException(message)

class TlvParsingException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
