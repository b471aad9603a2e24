package co.valmera.app.data.model.student

import android.os.Parcel
import android.os.Parcelable

import co.valmera.app.data.model.util.customDialog.CTALabelModel

import i.c.a.b.a.s.c_2

import java.util.ArrayList

data class StudentErrorModel(
    @c_2("cta1")
    val cta1: CTALabelModel,
    @c_2("cta2")
    val cta2: CTALabelModel,
    @c_2("description")
    val description: String,
    @c_2("errorList")
    val errorList: ArrayList<ContactErrorModel>,
    @c_2("footer")
    val footer: Footer,
    @c_2("header")
    val header: Header,
    @c_2("heading")
    val heading: String,
    @c_2("imageUrl")
    val imageUrl: String,
    @c_2("type")
    val type: TYPE?
) : Parcelable {
    /**
     * Mirrors writeToParcel field for field. The !! reads throw if they find a null, which
     * writeToParcel never writes because those properties are non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(StudentErrorModel::class.java.classLoader)!!,
        parcel.readParcelable(StudentErrorModel::class.java.classLoader)!!,
        parcel.readString()!!,
        arrayListOf<ContactErrorModel>().apply {
            // Count written first by writeToParcel. Each element follows with no class name, so
            // ContactErrorModel.CREATOR must read it.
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
        // Footer and Header are written inline without a class name, so the constructor reads them
        // through their CREATOR, not readParcelable.
        footer.writeToParcel(parcel, flags)
        header.writeToParcel(parcel, flags)
        parcel.writeString(heading)
        parcel.writeString(imageUrl)
        // Presence flag. For example, PARENT writes 1 then "PARENT", and null writes only 0.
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
