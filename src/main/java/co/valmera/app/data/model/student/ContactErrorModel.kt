/*
 * Holds one refused contact, mapped from the server's JSON keys through SerializedName and passed
 * between screens as a Parcelable.
 */
package co.valmera.app.data.model.student

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A contact that the server refused to add, with the reason.
 */
data class ContactErrorModel(
    @SerializedName("name")
    var name: String?,
    @SerializedName("mobile")
    var mobile: String?,
    @SerializedName("email")
    var email: String?,
    @SerializedName("error")
    var error: String?
) : Parcelable {
    /**
     * Reads the four strings in the order writeToParcel writes them: name, mobile, email, error.
     * Any of them may come back null.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(mobile)
        parcel.writeString(email)
        parcel.writeString(error)
    }

    override fun describeContents(): Int = 0

    /**
     * CREATOR is the named companion that the platform looks up to rebuild instances from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ContactErrorModel> {
        override fun createFromParcel(parcel: Parcel): ContactErrorModel = ContactErrorModel(parcel)
        override fun newArray(size: Int): Array<ContactErrorModel?> = arrayOfNulls(size)
    }
}
