/*
 * Holds a footer's optional call-to-action label and description. Gson fills it from JSON by the
 * serialized names, and Android passes it between components as a Parcelable. The parcel
 * constructor must read fields in the order writeToParcel writes them: label first, then
 * description.
 */
package co.valmera.app.data.model.student

import android.os.Parcel
import android.os.Parcelable

import co.valmera.app.data.model.util.customDialog.CTALabelModel

import com.google.gson.annotations.SerializedName

data class Footer(
    @SerializedName("cta1")
    val cta1: CTALabelModel?,
    @SerializedName("description")
    val description: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Footer::class.java.classLoader),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeParcelable records the label's class, so readParcelable can rebuild it with this
        // class loader; a null label comes back as null.
        parcel.writeParcelable(cta1, flags)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Footer> {
        override fun createFromParcel(parcel: Parcel): Footer {
            return Footer(parcel)
        }

        override fun newArray(size: Int): Array<Footer?> {
            return arrayOfNulls(size)
        }
    }
}
