package co.valmera.app.data.model.notifications

import android.os.Parcel
import android.os.Parcelable

/**
 * A recipient group of a notification: a batch or a course id ([value]) and its name.
 */
data class RecipientModel(val value: Int?, val name: String) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readValue(Int::class.java.classLoader) as? Int, parcel.readString() ?: "")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(value)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RecipientModel> {
        override fun createFromParcel(parcel: Parcel) = RecipientModel(parcel)
        override fun newArray(size: Int): Array<RecipientModel?> = arrayOfNulls(size)
    }
}

/** The groups a tutor may send to. */
data class RecipientsResponse(
    val batches: ArrayList<RecipientModel>? = null,
    val courses: ArrayList<RecipientModel>? = null
)
