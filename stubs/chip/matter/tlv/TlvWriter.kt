// Stand-in for the CHIP SDK's matter.tlv (not served): a working TLV encoder per the Matter core
// specification, Appendix A (control byte = tag control << 5 | element type; little-endian fields).
package matter.tlv

import java.io.ByteArrayOutputStream

class TlvWriter {
    private val out = ByteArrayOutputStream()
    private val open = ArrayDeque<Int>() // element types of the containers not yet ended
    private var misplaced: String? = null // first tag-placement error, reported by validateTlv()

    /** The bytes written so far. */
    val encoded: ByteArray
        get() = out.toByteArray()

    // Signed integers: the smallest of 1, 2, 4 or 8 bytes that holds the value.
    fun put(tag: Tag, value: Long): TlvWriter {
        val size = when (value) {
            value.toByte().toLong() -> 0
            value.toShort().toLong() -> 1
            value.toInt().toLong() -> 2
            else -> 3
        }
        return element(tag, TYPE_SIGNED + size).bytes(value, 1 shl size)
    }

    fun put(tag: Tag, value: Short): TlvWriter = put(tag, value.toLong())

    // Unsigned integers: the smallest of 1, 2, 4 or 8 bytes that holds the value.
    fun put(tag: Tag, value: ULong): TlvWriter {
        val size = when {
            value <= 0xFFu -> 0
            value <= 0xFFFFu -> 1
            value <= 0xFFFFFFFFu -> 2
            else -> 3
        }
        return element(tag, TYPE_UNSIGNED + size).bytes(value.toLong(), 1 shl size)
    }

    fun put(tag: Tag, value: UInt): TlvWriter = put(tag, value.toULong())

    fun put(tag: Tag, value: UShort): TlvWriter = put(tag, value.toULong())

    fun put(tag: Tag, value: UByte): TlvWriter = put(tag, value.toULong())

    fun put(tag: Tag, value: Boolean): TlvWriter = element(tag, if (value) TYPE_TRUE else TYPE_FALSE)

    fun put(tag: Tag, value: String): TlvWriter = lengthPrefixed(tag, TYPE_UTF8, value.toByteArray(Charsets.UTF_8))

    fun put(tag: Tag, value: ByteArray): TlvWriter = lengthPrefixed(tag, TYPE_BYTES, value)

    /** Writes an unsigned integer; a negative Java int/long is read as its unsigned bit pattern. */
    fun putUnsigned(tag: Tag, value: Number): TlvWriter = when (value) {
        is Int -> put(tag, value.toUInt())
        is Long -> put(tag, value.toULong())
        else -> throw TlvEncodingException("putUnsigned needs an Int or Long, got ${value::class.java.name} $value")
    }

    fun putNull(tag: Tag): TlvWriter = element(tag, TYPE_NULL)

    /**
     * Lists, floats and doubles cannot be written here, unlike the SDK's writer, which has
     * startList, endList and put overloads for Float and Double.
     */
    fun startStructure(tag: Tag): TlvWriter = start(tag, TYPE_STRUCTURE)

    fun startArray(tag: Tag): TlvWriter = start(tag, TYPE_ARRAY)

    fun endStructure(): TlvWriter = end(TYPE_STRUCTURE, "structure")

    fun endArray(): TlvWriter = end(TYPE_ARRAY, "array")

    /** Throws if a container is still open or a tag was placed where the specification forbids it. */
    fun validateTlv(): TlvWriter {
        misplaced?.let { throw TlvEncodingException(it) }
        if (open.isNotEmpty()) throw TlvEncodingException("${open.size} TLV container(s) not ended")
        return this
    }

    private fun start(tag: Tag, type: Int): TlvWriter = element(tag, type).also { open.addLast(type) }

    private fun end(type: Int, name: String): TlvWriter {
        if (open.lastOrNull() != type) {
            throw TlvEncodingException("end of $name without an open $name")
        }
        open.removeLast()
        out.write(TYPE_END)
        return this
    }

    private fun lengthPrefixed(tag: Tag, type: Int, data: ByteArray): TlvWriter {
        val size = when {
            data.size <= 0xFF -> 0
            data.size <= 0xFFFF -> 1
            else -> 2
        }
        element(tag, type + size).bytes(data.size.toLong(), 1 shl size)
        out.write(data)
        return this
    }

    // Writes the control byte and the tag.
    private fun element(tag: Tag, type: Int): TlvWriter {
        val problem = when (open.lastOrNull()) {
            TYPE_ARRAY -> if (tag != AnonymousTag) "array element with non-anonymous tag $tag" else null
            TYPE_STRUCTURE -> if (tag == AnonymousTag) "structure member with an anonymous tag" else null
            null -> if (tag is ContextSpecificTag) "context-specific tag $tag outside a structure or list" else null
            else -> null
        }
        if (misplaced == null) misplaced = problem
        val tagControl = when (tag) {
            AnonymousTag -> 0
            is ContextSpecificTag -> 1
            is CommonProfileTag -> if (tag.size == 2) 2 else 3
            is ImplicitProfileTag -> if (tag.size == 2) 4 else 5
            is FullyQualifiedTag -> if (tag.size == 6) 6 else 7
        }
        out.write(tagControl shl 5 or type)
        when (tag) {
            AnonymousTag -> {}
            is ContextSpecificTag -> bytes(tag.tagNumber.toLong(), 1)
            is CommonProfileTag -> bytes(tag.tagNumber.toLong(), tag.size)
            is ImplicitProfileTag -> bytes(tag.tagNumber.toLong(), tag.size)
            is FullyQualifiedTag -> bytes(tag.vendorId.toLong(), 2).bytes(tag.profileNumber.toLong(), 2)
                .bytes(tag.tagNumber.toLong(), tag.size - 4)
        }
        return this
    }

    // Little-endian, the low `count` bytes of value.
    private fun bytes(value: Long, count: Int): TlvWriter {
        for (i in 0 until count) out.write((value ushr (8 * i)).toInt() and 0xFF)
        return this
    }
}

// Element types (Matter core specification, Table A-5); integers and strings add log2 of the field size.
internal const val TYPE_SIGNED = 0x00
internal const val TYPE_UNSIGNED = 0x04
internal const val TYPE_FALSE = 0x08
internal const val TYPE_TRUE = 0x09
internal const val TYPE_FLOAT = 0x0A
internal const val TYPE_DOUBLE = 0x0B
internal const val TYPE_UTF8 = 0x0C
internal const val TYPE_BYTES = 0x10
internal const val TYPE_NULL = 0x14
internal const val TYPE_STRUCTURE = 0x15
internal const val TYPE_ARRAY = 0x16
internal const val TYPE_LIST = 0x17
internal const val TYPE_END = 0x18
