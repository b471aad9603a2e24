/*
 * Carries one timetable slot from the server, with Gson mapping each JSON key through
 * @SerializedName, and between screens as a Parcelable. The Parcel constructor reads ints and
 * strings in exactly the order that writeToParcel writes them: id, batchId, day, subjectId,
 * subjectName, facultyId, facultyName, start, end.
 */
package co.valmera.app.data.model.batch.overview

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One class of a batch's timetable: its day, subject, faculty and "HH:mm:ss" times.
 */
data class Timing(
    @SerializedName("id") var id: Int = -1,
    @SerializedName("batchId") var batchId: Int = -1,
    @SerializedName("day") var day: Int = 0,
    @SerializedName("subjectId") var subjectId: Int = -1,
    @SerializedName("subjectName") var subjectName: String? = null,
    @SerializedName("facultyId") var facultyId: Int = -1,
    @SerializedName("facultyName") var facultyName: String? = null,
    @SerializedName("start") var start: String? = null,
    @SerializedName("end") var end: String? = null
) : Parcelable {
    /**
     * The reads fill the primary constructor's arguments by position. Swapping two Int reads would
     * mix those values silently, with no error.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readString(),
        parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(batchId)
        parcel.writeInt(day)
        parcel.writeInt(subjectId)
        parcel.writeString(subjectName)
        parcel.writeInt(facultyId)
        parcel.writeString(facultyName)
        parcel.writeString(start)
        parcel.writeString(end)
    }

    override fun describeContents(): Int = 0

    /**
     * Because the companion object is named CREATOR, Kotlin gives the class the static CREATOR
     * field that Android looks up to rebuild a Timing.
     */
    companion object CREATOR : Parcelable.Creator<Timing> {
        override fun createFromParcel(parcel: Parcel): Timing = Timing(parcel)
        override fun newArray(size: Int): Array<Timing?> = arrayOfNulls(size)
    }
}
