/*
 * Stand-in for droidninja.filepicker (Android-FilePicker 2.2.x), which no served repository
 * has: the builder's called members and a plain picker screen (FilePickerActivity) that lists
 * the pictures or documents on the device's shared storage and returns the chosen ones as
 * content Uris under FilePickerConst's keys, for the library's request codes.
 */
package droidninja.filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import droidninja.filepicker.models.sort.SortingTypes

class FilePickerBuilder private constructor() {

    private var maxCount = 1
    private var selected: ArrayList<Uri> = arrayListOf()
    private var theme = 0
    private var cameraSupport = true
    private var sorting = SortingTypes.NONE

    fun setMaxCount(count: Int) = apply { maxCount = count }

    fun setSelectedFiles(files: List<Uri?>) = apply { selected = ArrayList(files.filterNotNull()) }

    fun setActivityTheme(theme: Int) = apply { this.theme = theme }

    fun enableCameraSupport(enable: Boolean) = apply { cameraSupport = enable }

    fun sortDocumentsBy(type: SortingTypes) = apply { sorting = type }

    fun pickPhoto(activity: Activity) = start(activity, FilePickerConst.MEDIA_PICKER, FilePickerConst.REQUEST_CODE_PHOTO)

    fun pickFile(activity: Activity) = start(activity, FilePickerConst.DOC_PICKER, FilePickerConst.REQUEST_CODE_DOC)

    private fun start(activity: Activity, type: Int, requestCode: Int) {
        activity.startActivityForResult(
            Intent(activity, FilePickerActivity::class.java)
                .putExtra(FilePickerConst.EXTRA_PICKER_TYPE, type)
                .putExtra(FilePickerConst.EXTRA_FILE_COUNT, maxCount)
                .putExtra(FilePickerConst.EXTRA_THEME, theme)
                .putExtra(FilePickerConst.EXTRA_SORT, sorting.name)
                .putParcelableArrayListExtra(FilePickerConst.KEY_SELECTED_MEDIA, selected),
            requestCode
        )
    }

    companion object {
        @JvmStatic
        val instance: FilePickerBuilder get() = FilePickerBuilder()
    }
}

object FilePickerConst {
    const val REQUEST_CODE_PHOTO = 233
    const val REQUEST_CODE_DOC = 234
    const val KEY_SELECTED_MEDIA = "SELECTED_PHOTOS"
    const val KEY_SELECTED_DOCS = "SELECTED_DOCS"
    const val MEDIA_PICKER = 17
    const val DOC_PICKER = 18
    const val EXTRA_PICKER_TYPE = "EXTRA_PICKER_TYPE"
    const val EXTRA_FILE_COUNT = "MAX_COUNT"
    const val EXTRA_THEME = "EXTRA_THEME"
    const val EXTRA_SORT = "EXTRA_SORT"
}
