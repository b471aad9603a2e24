/*
 * Stand-in for droidninja's Android-FilePicker (com.droidninja:filepicker, not served): the
 * builder members the app calls, doing the real work through FilePickerActivity below, which
 * lists the device's pictures and returns the picked ones as file Uris under
 * FilePickerConst.KEY_SELECTED_MEDIA ("SELECTED_PHOTOS"), request code 233, as the library does.
 */
package droidninja.filepicker

import android.app.Activity
import android.content.Intent
import androidx.annotation.StyleRes
import droidninja.filepicker.models.sort.SortingTypes

class FilePickerBuilder private constructor() {

    private var maxCount = 1
    private var theme = 0
    private var cameraSupport = false
    private var sortingType = SortingTypes.NONE

    fun setMaxCount(maxCount: Int): FilePickerBuilder = apply { this.maxCount = maxCount }

    fun setActivityTheme(@StyleRes theme: Int): FilePickerBuilder = apply { this.theme = theme }

    fun enableCameraSupport(status: Boolean): FilePickerBuilder = apply { cameraSupport = status }

    fun sortDocumentsBy(type: SortingTypes): FilePickerBuilder = apply { sortingType = type }

    /** Opens the photo picker; the result comes to [activity] with request code 233. */
    fun pickPhoto(activity: Activity) {
        val intent = Intent(activity, FilePickerActivity::class.java)
            .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
            .putExtra(FilePickerActivity.EXTRA_THEME, theme)
            .putExtra(FilePickerActivity.EXTRA_SORT, sortingType.name)
        activity.startActivityForResult(intent, FilePickerConst.REQUEST_CODE_PHOTO)
    }

    companion object {
        @JvmStatic
        val instance: FilePickerBuilder get() = FilePickerBuilder()
    }
}

object FilePickerConst {
    const val REQUEST_CODE_PHOTO = 233
    const val KEY_SELECTED_MEDIA = "SELECTED_PHOTOS"
}
