package com.xprep.library.doodling.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/** Stand-in for the doodling library (see ../DoodleActivity.kt): a picture handed to its editor, its file path and the picker's uri. */
class SelectedFile(val path: String?, val uri: Uri?) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readParcelable(Uri::class.java.classLoader))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeParcelable(uri, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SelectedFile> {
        override fun createFromParcel(parcel: Parcel): SelectedFile = SelectedFile(parcel)
        override fun newArray(size: Int): Array<SelectedFile?> = arrayOfNulls(size)
    }
}
