// Stand-in for the CHIP SDK's matter.tlv (not served): a working TLV decoder per the Matter core
// specification, Appendix A (control byte = tag control << 5 | element type; little-endian fields).
package matter.tlv

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

class TlvReader(private val bytes: ByteArray) {
    private var pos = 0
    private var depth = 0 // containers entered and not yet exited

    /** The next element, not consumed. A container start has StructureValue/ArrayValue/ListValue. */
    fun peekElement(): Element = decode().first

    /** Consumes the next element; a container start is skipped with all it holds. */
    fun skipElement() {
        val (element, next) = decode()
        when (element.value) {
            EndOfContainerValue -> throw TlvParsingException("skipElement() at the end of a container at offset $pos")
            StructureValue, ArrayValue, ListValue -> {
                pos = next
                depth++
                exitContainer()
            }
            else -> pos = next
        }
    }

    fun enterStructure(tag: Tag) = enter(tag, StructureValue)

    fun enterArray(tag: Tag) = enter(tag, ArrayValue)

    /** Skips what is left of the current container and consumes its end. */
    fun exitContainer() {
        if (depth == 0) throw TlvParsingException("exitContainer() outside a container")
        while (!isEndOfContainer()) {
            if (isEndOfTlv()) throw TlvParsingException("TLV input ends inside a container")
            skipElement()
        }
        pos = decode().second
        depth--
    }

    fun isEndOfContainer(): Boolean = !isEndOfTlv() && peekElement().value == EndOfContainerValue

    fun isEndOfTlv(): Boolean = pos >= bytes.size

    /**
     * Booleans are the only values read by tag here, unlike the SDK's reader, which also has
     * getters for integers, strings, byte strings, floats, doubles and null, plus enterList.
     */
    fun getBool(tag: Tag): Boolean = get<BooleanValue>(tag, "a boolean").value

    private inline fun <reified T : Value> get(tag: Tag, expected: String): T {
        val (element, next) = decode()
        if (element.tag != tag) throw TlvParsingException("expected tag $tag at offset $pos, found ${element.tag}")
        val value = element.value as? T
            ?: throw TlvParsingException("expected $expected for tag $tag at offset $pos, found ${element.value}")
        pos = next
        return value
    }

    private fun enter(tag: Tag, kind: Value) {
        val (element, next) = decode()
        if (element.value != kind) throw TlvParsingException("expected $kind with tag $tag at offset $pos, found ${element.value}")
        if (element.tag != tag) throw TlvParsingException("expected $kind with tag $tag at offset $pos, found tag ${element.tag}")
        pos = next
        depth++
    }

    // Decodes the element at pos; returns it and the offset just after it (after the tag, for a container start).
    private fun decode(): Pair<Element, Int> {
        var p = pos
        fun take(count: Int): Long {
            if (count > bytes.size - p) {
                throw TlvParsingException(
                    if (p == pos) "end of TLV input at offset $p" else "truncated TLV element at offset $pos: needs $count more byte(s) at $p"
                )
            }
            var v = 0L
            for (i in 0 until count) v = v or ((bytes[p + i].toLong() and 0xFF) shl (8 * i))
            p += count
            return v
        }
        val control = take(1).toInt()
        val type = control and 0x1F
        val tag = when (control ushr 5) {
            0 -> AnonymousTag
            1 -> ContextSpecificTag(take(1).toInt())
            2 -> CommonProfileTag(2, take(2).toUInt())
            3 -> CommonProfileTag(4, take(4).toUInt())
            4 -> ImplicitProfileTag(2, take(2).toUInt())
            5 -> ImplicitProfileTag(4, take(4).toUInt())
            else -> {
                val size = if (control ushr 5 == 6) 6 else 8
                FullyQualifiedTag(size, take(2).toUShort(), take(2).toUShort(), take(size - 4).toUInt())
            }
        }
        val value = when (type) {
            in TYPE_SIGNED..TYPE_SIGNED + 3 -> {
                val shift = 64 - 8 * (1 shl type)
                IntValue((take(1 shl type) shl shift) shr shift)
            }
            in TYPE_UNSIGNED..TYPE_UNSIGNED + 3 -> UnsignedIntValue(take(1 shl (type - TYPE_UNSIGNED)))
            TYPE_FALSE -> BooleanValue(false)
            TYPE_TRUE -> BooleanValue(true)
            TYPE_FLOAT -> FloatValue(Float.fromBits(take(4).toInt()))
            TYPE_DOUBLE -> DoubleValue(Double.fromBits(take(8)))
            in TYPE_UTF8..TYPE_BYTES + 3 -> {
                val length = take(1 shl ((type - TYPE_UTF8) % 4))
                if (length < 0 || length > bytes.size - p) {
                    throw TlvParsingException("string at offset $pos has length $length but only ${bytes.size - p} byte(s) follow")
                }
                val data = bytes.copyOfRange(p, p + length.toInt())
                p += length.toInt()
                if (type >= TYPE_BYTES) ByteStringValue(data) else Utf8StringValue(utf8(data))
            }
            TYPE_NULL -> NullValue
            TYPE_STRUCTURE -> StructureValue
            TYPE_ARRAY -> ArrayValue
            TYPE_LIST -> ListValue
            TYPE_END -> if (tag == AnonymousTag) EndOfContainerValue else
                throw TlvParsingException("end of container with tag $tag at offset $pos")
            else -> throw TlvParsingException("reserved TLV element type 0x%02x at offset $pos".format(type))
        }
        return Element(tag, value) to p
    }

    private fun utf8(data: ByteArray): String = try {
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString()
    } catch (e: CharacterCodingException) {
        throw TlvParsingException("invalid UTF-8 string at offset $pos", e)
    }
}
