/*
 * doInBackground runs off the main thread. It uploads the marked files one after another and
 * blocks on each upload. onPostExecute runs on the main thread and either passes the failure to
 * the presenter's error handling or saves the whole section. The items are changed in place, so
 * the presenter saves the uploaded URLs and not the device paths.
 */
package co.valmera.app.ui.common.profile

import android.os.AsyncTask
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.data.network.services.FileService
import co.valmera.app.ui.common.userprofile.ProfilePresenter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Saves a profile section: first uploads the files picked on the device (their values become
 * the uploaded URLs), then has the presenter save the fields.
 */
@Suppress("DEPRECATION")
class SaveSectionTask(
    private val subSections: ArrayList<InfoItemModel>,
    private val presenter: ProfilePresenter<EditUserProfileView>,
    private val userId: Int
) : AsyncTask<String, Void, Void>() {

    private var error: Exception? = null

    @Deprecated("AsyncTask")
    override fun doInBackground(vararg params: String?): Void? {
        try {
            // Only items still marked for upload that have a non-empty local path are sent. The
            // first failure stops the loop, and items uploaded before it keep their new URLs.
            subSections.filter { it.isUploadFile && !it.value.isNullOrEmpty() }.forEach { item ->
                val file = File(item.value!!)
                item.value = presenter.getDataManager().getService(FileService::class.java)
                    .upload(file.name, file.asRequestBody("application/octet-stream".toMediaType())).blockingFirst().url
                // Clearing the mark means a later save will not upload this item again.
                item.isUploadFile = false
            }
        } catch (e: Exception) {
            error = e
        }
        return null
    }

    @Deprecated("AsyncTask")
    override fun onPostExecute(result: Void?) {
        // Copied into a local value so that the null check smart-casts it.
        val failure = error
        if (failure != null) presenter.handleApiError(failure) else presenter.saveSection(userId, subSections)
    }
}
