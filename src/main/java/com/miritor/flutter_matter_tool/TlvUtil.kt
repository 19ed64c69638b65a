/*
 * Turns the next TLV element of a reader into plain Kotlin values: primitives come from
 * Value.toAny, arrays become lists and structures become string-keyed maps, with recursion for
 * nested containers.
 */
package com.miritor.flutter_matter_tool

import matter.tlv.AnonymousTag
import matter.tlv.ArrayValue
import matter.tlv.CommonProfileTag
import matter.tlv.ContextSpecificTag
import matter.tlv.FullyQualifiedTag
import matter.tlv.ImplicitProfileTag
import matter.tlv.NullValue
import matter.tlv.StructureValue
import matter.tlv.Tag
import matter.tlv.TlvReader
import matter.tlv.Value

/**
 * Each call consumes exactly one element with all its contents, so the container loops keep
 * advancing; tag is the tag used to enter this element's container.
 */
internal fun TlvReader.toAny(tag: Tag = AnonymousTag): Any? {
    val value: Value = peekElement().value
    val primitive = value.toAny()
    if (primitive != null) {
        skipElement()
        return primitive
    }
    return when (value) {
        is ArrayValue -> {
            val array = mutableListOf<Any?>()
            enterArray(tag)
            // Array items are read with the default anonymous tag.
            while (!isEndOfTlv() && !isEndOfContainer()) {
                array.add(toAny())
            }
            exitContainer()
            array
        }

        is StructureValue -> {
            val res = mutableMapOf<String, Any?>()
            enterStructure(tag)
            // A structure with context tags 1 and 2 gives keys "1" and "2"; members whose tag kind
            // is not listed all share the empty key, so the last such member wins.
            while (!isEndOfTlv() && !isEndOfContainer()) {
                val key = getTag()
                // Structure members are keyed by their tag number
                res[when (key) {
                    is ContextSpecificTag -> key.tagNumber.toString()
                    is CommonProfileTag -> key.tagNumber.toString()
                    is ImplicitProfileTag -> key.tagNumber.toString()
                    is FullyQualifiedTag -> key.tagNumber.toString()
                    else -> ""
                }] =
                    toAny(getTag())
            }
            exitContainer()
            res
        }

        is NullValue -> {
            skipElement()
            null
        }

        else -> {
            skipElement()
            null
        }
    }
}

private fun TlvReader.getTag(): Tag = peekElement().tag
