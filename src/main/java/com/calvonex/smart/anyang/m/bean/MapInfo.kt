package com.calvonex.smart.anyang.m.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * One floor map: its number and full size in pixels. Parcelable, as it travels in intents.
 */
data class MapInfo(val floor: Int, val width: Int, val height: Int) : Parcelable {

    constructor(p: Parcel) : this(p.readInt(), p.readInt(), p.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(floor)
        dest.writeInt(width)
        dest.writeInt(height)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MapInfo> {
            override fun createFromParcel(source: Parcel) = MapInfo(source)
            override fun newArray(size: Int) = arrayOfNulls<MapInfo>(size)
        }
    }
}
