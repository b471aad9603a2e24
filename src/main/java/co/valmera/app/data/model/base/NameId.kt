package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A named item with its server id (a tag, a batch, an option of a list).
 */
data class NameId(var name: String? = "", @get:JvmName("id") var id: Int = -1) : Parcelable, Serializable {

    /** The id, also as a function (method references such as NameId::getId). */
    fun getId(): Int = id

    val itemName: String? get() = name

    private var selected = false

    /** Whether a picker has this item chosen. */
    fun isSelected(): Boolean = selected

    fun setIsSelected(selected: Boolean) {
        this.selected = selected
    }

    /** The name: how spinners and lists show it. */
    override fun toString(): String = name ?: ""


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(id)
        parcel.writeInt(if (selected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<NameId> {
        override fun createFromParcel(parcel: Parcel): NameId =
            NameId(parcel.readString(), parcel.readInt()).apply { selected = parcel.readInt() == 1 }
        override fun newArray(size: Int): Array<NameId?> = arrayOfNulls(size)
    }
}
