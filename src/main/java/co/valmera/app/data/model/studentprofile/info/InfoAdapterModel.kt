package co.valmera.app.data.model.studentprofile.info

import android.os.Parcel
import android.os.Parcelable

/**
 * A section of a profile's Info tab: its name, shown name, description, fields, and whether the
 * viewer may edit it ([isEditable], a FeatureToggle value).
 */
data class InfoAdapterModel(
    var sectionName: String? = null,
    var sectionNameToShow: String? = null,
    var description: String? = null,
    var isEditable: Int = 0,
    var subSections: ArrayList<InfoItemModel>? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(),
        parcel.createTypedArrayList(InfoItemModel.CREATOR))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sectionName)
        parcel.writeString(sectionNameToShow)
        parcel.writeString(description)
        parcel.writeInt(isEditable)
        parcel.writeTypedList(subSections)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<InfoAdapterModel> {
        override fun createFromParcel(parcel: Parcel) = InfoAdapterModel(parcel)
        override fun newArray(size: Int): Array<InfoAdapterModel?> = arrayOfNulls(size)
    }
}

/** The Info tab's answer: the profile's sections and, for a student, the parent. */
data class InfoResponse(val data: ArrayList<InfoAdapterModel>? = null, val parent: ParentInfo? = null) {
    data class ParentInfo(val id: Int = -1, val name: String? = null, val mobile: String? = null)
}
