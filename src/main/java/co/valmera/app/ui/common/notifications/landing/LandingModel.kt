/*
 * Parcels by hand: the two strings, then a presence flag, then the selected item's id and name
 * only when an item is present.
 */
package co.valmera.app.ui.common.notifications.landing

import android.os.Parcel
import android.os.Parcelable

/**
 * The screen a notification opens when tapped ([screenType] is its deeplink screen), with the
 * item picked on it, if any.
 */
data class LandingModel(
    var screenName: String? = null,
    var screenType: String? = null,
    var selectedItem: SelectedItem? = null
) : Parcelable {

    /**
     * Not Parcelable itself; the parent writes its fields inline.
     */
    data class SelectedItem(var id: Int? = null, var name: String? = null)

    /**
     * Arguments are evaluated left to right, so the reads follow the write order; the flag decides
     * whether id and name are read at all.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(),
        if (parcel.readInt() == 1) SelectedItem(parcel.readValue(Int::class.java.classLoader) as? Int, parcel.readString()) else null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(screenName)
        parcel.writeString(screenType)
        parcel.writeInt(if (selectedItem != null) 1 else 0)
        selectedItem?.let {
            parcel.writeValue(it.id)
            parcel.writeString(it.name)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LandingModel> {
        override fun createFromParcel(parcel: Parcel) = LandingModel(parcel)
        override fun newArray(size: Int): Array<LandingModel?> = arrayOfNulls(size)
    }
}
