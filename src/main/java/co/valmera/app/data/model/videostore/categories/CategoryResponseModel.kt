/*
 * Holds the store's category list; each CategoryResponse can travel between components as a
 * Parcelable, carrying its subcategories as NameId items.
 */
package co.valmera.app.data.model.videostore.categories

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.NameId

/**
 * The store's course categories, each with its subcategories.
 */
class CategoryResponseModel(val data: ArrayList<CategoryResponse>? = null) {

    /**
     * The empty constructor lets CREATOR make an instance first and then fill its vars from the
     * Parcel.
     */
    class CategoryResponse() : Parcelable {
        var id: Int = 0
        var name: String? = null
        var subCat: ArrayList<NameId>? = null

        /** The id as text, the form the adapters and the update's categoryMap use. */
        val itemId: String get() = id.toString()

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(id)
            dest.writeString(name)
            dest.writeTypedList(subCat)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<CategoryResponse> {
                // Reads id, name and subCat in the order writeToParcel wrote them;
                // createTypedArrayList pairs with writeTypedList and gives null back for a null
                // subCat.
                override fun createFromParcel(source: Parcel) = CategoryResponse().apply {
                    id = source.readInt()
                    name = source.readString()
                    subCat = source.createTypedArrayList(NameId.CREATOR)
                }
                override fun newArray(size: Int): Array<CategoryResponse?> = arrayOfNulls(size)
            }
        }
    }
}
