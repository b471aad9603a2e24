/*
 * Is both Parcelable and Serializable, so the same emblem can travel in a Parcel or inside the
 * Serializable ContentBaseModel that holds it.
 */
package co.valmera.app.data.model.videostore.course

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A content's emblem: the icon and the texts shown for a test that awaits evaluation.
 */
class Label() : Parcelable, Serializable {
    /**
     * Any of the four texts may be null; writeString and readString carry a null through as null.
     */
    var iconUrl: String? = null
    var header: String? = null
    var subHeader: String? = null
    var subText: String? = null

    /**
     * Calls the empty constructor, then reads the four strings in the order writeToParcel writes
     * them.
     */
    constructor(parcel: Parcel) : this() {
        iconUrl = parcel.readString()
        header = parcel.readString()
        subHeader = parcel.readString()
        subText = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(iconUrl)
        parcel.writeString(header)
        parcel.writeString(subHeader)
        parcel.writeString(subText)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Label> {
        override fun createFromParcel(parcel: Parcel): Label = Label(parcel)
        override fun newArray(size: Int): Array<Label?> = arrayOfNulls(size)
    }
}
