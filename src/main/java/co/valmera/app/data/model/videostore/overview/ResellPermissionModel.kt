/*
 * Holds one permission that resellers hold and passes it in a Parcel, writing key, status and
 * label and reading them back in that same order.
 */
package co.valmera.app.data.model.videostore.overview

import android.os.Parcel
import android.os.Parcelable

/**
 * One permission that a course's resellers hold (key, status 0/1, label).
 */
class ResellPermissionModel(var key: String = "", var status: Int = 0, var label: String? = null) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeInt(status)
        dest.writeString(label)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ResellPermissionModel> {
            // readString() can return null, but key is non-null, so a null key comes back as an
            // empty string; label stays nullable.
            override fun createFromParcel(source: Parcel) =
                ResellPermissionModel(source.readString() ?: "", source.readInt(), source.readString())
            override fun newArray(size: Int): Array<ResellPermissionModel?> = arrayOfNulls(size)
        }
    }
}
