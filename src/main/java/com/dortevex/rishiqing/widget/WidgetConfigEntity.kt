/*
 * Holds per-widget appearance settings: a light or dark theme, plus an alpha defaulting to 80. The
 * settings can be sent through a Parcel and mapped to a style resource.
 */
package com.dortevex.rishiqing.widget

import android.os.Parcel
import android.os.Parcelable
import com.dortevex.rishiqing.R

data class WidgetConfigEntity(
    var theme: WidgetTheme = WidgetTheme.LIGHT,
    var alpha: Int = 80
) : Parcelable {

    fun getTheme(): Int {
        // Any theme other than LIGHT maps to the dark style.
        return if (theme === WidgetTheme.LIGHT) R.style.widgetLightTheme else R.style.widgetDarkTheme
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match createFromParcel: theme name first, then alpha.
        parcel.writeString(theme.name)
        parcel.writeInt(alpha)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WidgetConfigEntity> {
        override fun createFromParcel(parcel: Parcel): WidgetConfigEntity {
            return WidgetConfigEntity(
                WidgetTheme.valueOf(parcel.readString()!!),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<WidgetConfigEntity?> {
            return arrayOfNulls(size)
        }
    }


}
