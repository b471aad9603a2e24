/*
 * Carries a server-described button between screens as a Parcelable, and Gson fills it from the
 * type, text and color keys.
 */
package co.valmera.app.data.model.util.customDialog

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A call-to-action button as the server describes it: its action type, label and colour.
 */
data class CTALabelModel(
    @SerializedName("type")
    val type: String?,
    @SerializedName("text")
    val text: String?,
    @SerializedName("color")
    val color: String?
) : Parcelable {
    /**
     * Reads the three strings in the order writeToParcel writes them; changing one order and not
     * the other swaps the values.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(text)
        parcel.writeString(color)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR makes it the static CREATOR field that Android looks up.
     */
    companion object CREATOR : Parcelable.Creator<CTALabelModel> {
        override fun createFromParcel(parcel: Parcel): CTALabelModel = CTALabelModel(parcel)
        override fun newArray(size: Int): Array<CTALabelModel?> = arrayOfNulls(size)
    }
}
