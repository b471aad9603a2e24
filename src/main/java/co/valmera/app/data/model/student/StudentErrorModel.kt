/*
 * Holds an error screen's content as Gson parses it from JSON. That content is two call-to-action
 * labels, text, an image URL, a list of contact errors, a header, a footer and an optional
 * category. It is flattened to a Parcel field by field, and the parcel constructor reads the same
 * sequence back. Any change to one side must be mirrored on the other.
 */
package co.valmera.app.data.model.student

import android.os.Parcel
import android.os.Parcelable

import co.valmera.app.data.model.util.customDialog.CTALabelModel

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class StudentErrorModel(
    @SerializedName("cta1")
    val cta1: CTALabelModel,
    @SerializedName("cta2")
    val cta2: CTALabelModel,
    @SerializedName("description")
    val description: String,
    @SerializedName("errorList")
    val errorList: ArrayList<ContactErrorModel>,
    @SerializedName("footer")
    val footer: Footer,
    @SerializedName("header")
    val header: Header,
    @SerializedName("heading")
    val heading: String,
    @SerializedName("imageUrl")
    val imageUrl: String,
    @SerializedName("type")
    val type: TYPE?
) : Parcelable {
    /**
     * The non-null assertions throw if a label or string reads back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(StudentErrorModel::class.java.classLoader)!!,
        parcel.readParcelable(StudentErrorModel::class.java.classLoader)!!,
        parcel.readString()!!,
        arrayListOf<ContactErrorModel>().apply {
            // The list is read back from a count followed by that many entries, for example a 2
            // then two entries. No class names are stored, so each entry must be a
            // ContactErrorModel.
            val size = parcel.readInt()
            repeat(size) {
                add(ContactErrorModel.CREATOR.createFromParcel(parcel))
            }
        },
        Footer.createFromParcel(parcel),
        Header.createFromParcel(parcel),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt().let { if (it == 0) null else TYPE.valueOf(parcel.readString()!!) }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(cta1, flags)
        parcel.writeParcelable(cta2, flags)
        parcel.writeString(description)
        parcel.writeInt(errorList.size)
        errorList.forEach {
            it.writeToParcel(parcel, flags)
        }
        // Footer and header are written inline without class information and read back through
        // their own CREATORs.
        footer.writeToParcel(parcel, flags)
        header.writeToParcel(parcel, flags)
        parcel.writeString(heading)
        parcel.writeString(imageUrl)
        // A 1 followed by the enum name marks a present type, and a lone 0 marks null. The reader
        // checks the flag before it reads a name.
        type?.apply {
            parcel.writeInt(1)
            parcel.writeString(name)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StudentErrorModel> {
        override fun createFromParcel(parcel: Parcel): StudentErrorModel {
            return StudentErrorModel(parcel)
        }

        override fun newArray(size: Int): Array<StudentErrorModel?> {
            return arrayOfNulls(size)
        }
    }
}
