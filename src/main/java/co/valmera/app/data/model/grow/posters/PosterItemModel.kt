/*
 * Carries one poster template between Android components as a Parcelable data class. The Parcel
 * constructor reads an int, then eleven strings, in the order writeToParcel writes them. CREATOR
 * hands that constructor to the platform.
 */
package co.valmera.app.data.model.grow.posters

import android.os.Parcel
import android.os.Parcelable

/**
 * A marketing poster template: its kind (TEMP_WITH_LOGO, TEMP_WITHOUT_LOGO, or tips), texts,
 * logo and background image.
 */
data class PosterItemModel(
    var id: Int = 0,
    var type: String? = null,
    var heading: String? = null,
    var title1: String? = null,
    var title2: String? = null,
    var title3: String? = null,
    var tip_1: String? = null,
    var tip_2: String? = null,
    var tip_3: String? = null,
    var tip_4: String? = null,
    var app_icon: String? = null,
    var bgImage: String? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        // The list order must match the constructor's read order. Adding or moving a property
        // means changing both, or values land in the wrong properties.
        listOf(type, heading, title1, title2, title3, tip_1, tip_2, tip_3, tip_4, app_icon, bgImage).forEach { parcel.writeString(it) }
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PosterItemModel> {
        override fun createFromParcel(parcel: Parcel): PosterItemModel = PosterItemModel(parcel)
        override fun newArray(size: Int): Array<PosterItemModel?> = arrayOfNulls(size)
    }
}
