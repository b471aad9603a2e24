package co.valmera.app.ui.base

import android.os.Parcelable

/**
 * An item of a pick list: its id, its shown name and whether it is picked.
 */
interface Selectable : Parcelable {
    fun getItemId(): String
    fun getItemName(): String
    fun isSelected(): Boolean
    fun setIsSelected(selected: Boolean)
}
