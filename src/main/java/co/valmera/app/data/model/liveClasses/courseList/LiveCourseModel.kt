/*
 * A mutable course row, filled field by field and passed between components as a Parcelable.
 * CREATOR rebuilds it through the Parcel constructor.
 */
package co.valmera.app.data.model.liveClasses.courseList

import android.os.Parcel
import android.os.Parcelable

/** A course a live class can be for; [selected] is 1 when picked. */
class LiveCourseModel() : Parcelable {
    var name: String? = null
    var courseId: Int? = null
    var subscribers: Int? = null
    var selected: Int? = null

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        // readValue and writeValue keep a type tag with each value, so a null Int survives the
        // round trip, which readInt could not carry.
        courseId = parcel.readValue(Int::class.java.classLoader) as Int?
        subscribers = parcel.readValue(Int::class.java.classLoader) as Int?
        selected = parcel.readValue(Int::class.java.classLoader) as Int?
    }

    /**
     * Writes in the same order the Parcel constructor reads: name, courseId, subscribers,
     * selected.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeValue(courseId)
        parcel.writeValue(subscribers)
        parcel.writeValue(selected)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LiveCourseModel> {
        override fun createFromParcel(parcel: Parcel) = LiveCourseModel(parcel)

        override fun newArray(size: Int): Array<LiveCourseModel?> = arrayOfNulls(size)
    }
}
