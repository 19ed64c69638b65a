/*
 * Holds one optional QR onboarding field and lets Android pass it between components as a
 * Parcelable.
 */
package com.miritor.flutter_matter_tool

import android.os.Parcel
import android.os.Parcelable

import matter.onboardingpayload.OptionalQRCodeInfoType

data class QrCodeInfo(
    val tag: Int,
    val type: OptionalQRCodeInfoType,
    val data: String?,
    val intDataValue: Int,
) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes: tag, type name, data, intDataValue. The type
     * is rebuilt from its enum name, so a missing name throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        enumValueOf(parcel.readString()!!),
        parcel.readString(),
        parcel.readInt(),
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(tag)
        parcel.writeString(type.name)
        parcel.writeString(data)
        parcel.writeInt(intDataValue)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through the static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<QrCodeInfo> {
        override fun createFromParcel(parcel: Parcel): QrCodeInfo {
            return QrCodeInfo(parcel)
        }

        override fun newArray(size: Int): Array<QrCodeInfo?> {
            return arrayOfNulls(size)
        }
    }
}
