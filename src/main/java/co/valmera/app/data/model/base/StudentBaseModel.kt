/*
 * Holds a student's id, name, mobile and email and carries them between screens as a Parcelable.
 * The Parcel constructor reads the four fields in the same order that writeToParcel writes them.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.contact.ContactModel

/**
 * A student (or faculty, or caretaker) as a batch lists them: id, name, mobile and email.
 */
data class StudentBaseModel(
    var id: Int = -1,
    var name: String? = null,
    var mobile: String? = null,
    var email: String? = null
) : Parcelable {
    /**
     * A student made from a picked contact gets id -1, the same as the default for no id.
     */
    constructor(contact: ContactModel) : this(-1, contact.name, contact.mobile, contact.email)

    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString())

    /**
     * A new field must be written here and read in the Parcel constructor at the same position.
     * Otherwise every later field is read wrongly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(mobile)
        parcel.writeString(email)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<StudentBaseModel> {
        override fun createFromParcel(parcel: Parcel): StudentBaseModel = StudentBaseModel(parcel)
        override fun newArray(size: Int): Array<StudentBaseModel?> = arrayOfNulls(size)
    }
}
