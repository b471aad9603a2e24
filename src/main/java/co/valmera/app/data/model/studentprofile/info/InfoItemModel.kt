package co.valmera.app.data.model.studentprofile.info

import android.os.Parcel
import android.os.Parcelable

/**
 * One field of a profile section: its key, label, value and rules ([type] is a FieldType value;
 * [isValueEditable], [isMandatory] and [isFile] are FeatureToggle values). [isUploadFile] marks a
 * value that is a file picked on the device, still to be uploaded.
 */
data class InfoItemModel(
    var key: String? = null,
    var subSectionName: String? = null,
    var value: String? = null,
    var type: Int = 1,
    var isValueEditable: Int = 0,
    var isMandatory: Int = 0,
    var isFile: Int = 0,
    var isUploadFile: Boolean = false
) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(),
        parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt() == 1)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(subSectionName)
        parcel.writeString(value)
        parcel.writeInt(type)
        parcel.writeInt(isValueEditable)
        parcel.writeInt(isMandatory)
        parcel.writeInt(isFile)
        parcel.writeInt(if (isUploadFile) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<InfoItemModel> {
        override fun createFromParcel(parcel: Parcel) = InfoItemModel(parcel)
        override fun newArray(size: Int): Array<InfoItemModel?> = arrayOfNulls(size)
    }
}
