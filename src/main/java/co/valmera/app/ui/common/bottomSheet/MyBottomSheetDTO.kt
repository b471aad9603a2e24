/*
 * A selectable bottom-sheet entry with a title, an optional image resource and an id, exposed
 * through Selectable and passed around as a Parcel. The Parcel constructor reads title, image, id
 * and the selected byte in the same order writeToParcel writes them. A null image is written as 0,
 * so it comes back as 0, not null.
 */
package co.valmera.app.ui.common.bottomSheet

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.ui.base.Selectable

data class MyBottomSheetDTO(val title: String, val image: Int?, val id: Int) : Selectable {

    /**
     * Declared in the body, so it is left out of equals, hashCode, toString and copy, and only
     * travels through the Parcel.
     */
    var selected = false

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt()
    ) {
        selected = parcel.readByte() != 0.toByte()
    }

    override fun getItemId(): String {
        return id.toString()
    }

    override fun getItemName(): String {
        return title
    }

    override fun isSelected(): Boolean {
        return selected;
    }

    override fun setIsSelected(selected: Boolean) {
        this.selected = selected;
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        // always written so the parcel constructor reads the fields in order
        parcel.writeInt(image ?: 0)
        parcel.writeInt(id)
        parcel.writeByte(if (selected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MyBottomSheetDTO> {
        override fun createFromParcel(parcel: Parcel): MyBottomSheetDTO {
            return MyBottomSheetDTO(parcel)
        }

        override fun newArray(size: Int): Array<MyBottomSheetDTO?> {
            return arrayOfNulls(size)
        }
    }

}
