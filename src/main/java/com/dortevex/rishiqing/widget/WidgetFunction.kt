/*
 * Names the actions a widget can request, such as moving between dates, adding, refreshing,
 * logging in and opening details. Each value is both Serializable and Parcelable, so it can travel
 * in intents and bundles. Parceling writes only the constant's name, and Creator reads it back
 * with valueOf.
 */
package com.dortevex.rishiqing.widget

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

enum class WidgetFunction : Serializable,Parcelable {
    BACKWARD,
    FORWARD,
    TODAY,
    ADD,
    REFRESH,
    DATE,
    LOGIN,
    DONE_TASK,
    TASK_DETAIL,
    QUADRANT_DETAIL,
    INSPIRATION_DETAIL,
    ;

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WidgetFunction> = Creator()
    }

    class Creator : Parcelable.Creator<WidgetFunction> {
        override fun createFromParcel(parcel: Parcel): WidgetFunction {
            // A missing string fails on the non-null assertion, and an unknown name makes valueOf
            // throw, so renaming a constant breaks parcels written under the old name.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<WidgetFunction?> {
            return arrayOfNulls(size)
        }
    }
}
