package co.valmera.app.data.model.studentprofile

import android.os.Parcel
import android.os.Parcelable

/**
 * One tab of a profile: its kind ([tabName], a ProfileTabType value), its shown title, the event
 * logged when it opens and the category its data is fetched by.
 */
data class Tab(
    val tabName: String? = null,
    val tabNameToShow: String? = null,
    val webEngageEventName: String? = null,
    val tabCategory: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tabName)
        parcel.writeString(tabNameToShow)
        parcel.writeString(webEngageEventName)
        parcel.writeString(tabCategory)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Tab> {
        override fun createFromParcel(parcel: Parcel) = Tab(parcel)
        override fun newArray(size: Int): Array<Tab?> = arrayOfNulls(size)
    }
}
