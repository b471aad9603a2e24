package co.valmera.app.data.model.liveClasses

import android.os.Parcel
import android.os.Parcelable

/** The warning that a screen shows when the tutor's live credits run low or out. */
class CreditsExhaustedMessage(val message: String? = null, val textColor: String? = null) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        parcel.writeString(textColor)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CreditsExhaustedMessage> {
        override fun createFromParcel(parcel: Parcel) = CreditsExhaustedMessage(parcel)

        override fun newArray(size: Int): Array<CreditsExhaustedMessage?> = arrayOfNulls(size)
    }
}
