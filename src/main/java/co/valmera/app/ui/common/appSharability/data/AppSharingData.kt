package co.valmera.app.ui.common.appSharability.data

import android.os.Parcel
import android.os.Parcelable

/**
 * What a share card shows and says: the text shared with it, its text colour, and the branded
 * template (images, titles, org name, footer).
 */
class AppSharingData(
    val shareText: String? = null,
    val textColor: String? = null,
    val templateData: TemplateData? = null
) : Parcelable {

    class TemplateData(
        val bgImageUrl: String? = null,
        val frontImageUrl: String? = null,
        val logoUrl: String? = null,
        val titleColor: String? = null,
        val title1: String? = null,
        val title2: String? = null,
        val orgName: String? = null,
        val footerSubtitle: String? = null
    ) : Parcelable {

        private constructor(p: Parcel) : this(p.readString(), p.readString(), p.readString(), p.readString(),
            p.readString(), p.readString(), p.readString(), p.readString())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            listOf(bgImageUrl, frontImageUrl, logoUrl, titleColor, title1, title2, orgName, footerSubtitle).forEach(parcel::writeString)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<TemplateData> {
            override fun createFromParcel(parcel: Parcel): TemplateData = TemplateData(parcel)
            override fun newArray(size: Int): Array<TemplateData?> = arrayOfNulls(size)
        }
    }

    private constructor(p: Parcel) : this(p.readString(), p.readString(), p.readParcelable(TemplateData::class.java.classLoader))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(shareText)
        parcel.writeString(textColor)
        parcel.writeParcelable(templateData, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AppSharingData> {
        override fun createFromParcel(parcel: Parcel): AppSharingData = AppSharingData(parcel)
        override fun newArray(size: Int): Array<AppSharingData?> = arrayOfNulls(size)
    }
}
