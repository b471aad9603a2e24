/*
 * Extends the shared profile items tab with one action: when the host calls onFabClicked, it
 * fetches the batches the profile user can still join, lists their titles in a dialog, and posts
 * the picked batch id. A successful add calls the base tab's reload(). Both network calls run on
 * the io scheduler and report back on the main thread. Their subscriptions sit in one
 * CompositeDisposable, which onDestroy clears.
 */
package co.valmera.app.ui.common.userprofile.batches

import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.network.services.ProfileService
import co.valmera.app.ui.common.userprofile.base.BasePaymentsFragment
import co.valmera.app.ui.common.userprofile.base.ProfileItemsTabFragment
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The profile's batches; its button adds the student to another of the tutor's batches.
 */
class BatchesTabFragment : ProfileItemsTabFragment() {

    interface BatchesTabListener {
        fun onFabVisibilityChanged(displayFab: Boolean)
    }

    private val disposables = CompositeDisposable()
    private val service: ProfileService
        get() = ValmeraApplication.instance.appComponent.dataManager().getService(ProfileService::class.java)

    fun onFabClicked() {
        // Without meta data or a user id there is no one to add, so the click does nothing.
        val userId = getMetaData()?.userId ?: return
        disposables.add(service.getAvailableBatches(userId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val batches = response.data ?: arrayListOf()
                // A null data list counts as empty: the user sees a toast and no dialog opens.
                if (batches.isEmpty()) {
                    showToast(R.string.notif_no_batch_to_add)
                    return@subscribe
                }
                // The rows follow the order of batches, so the tapped index `which` picks the same
                // batch; a batch with no id is sent as -1.
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.notif_add_to_batch)
                    .setItems(batches.map { it.title }.toTypedArray()) { _, which -> addToBatch(userId, batches[which].id ?: -1) }
                    .show()
            }, { showError(it.message) }))
    }

    private fun addToBatch(userId: Int, batchId: Int) {
        // The body is a JSON object holding only batchId, e.g. {"batchId": 12}. On success the tab
        // reloads so the new batch appears; on failure the error message is shown.
        disposables.add(service.addToBatch(userId, JsonObject().apply { addProperty("batchId", batchId) })
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ reload() }, { showError(it.message) }))
    }

    override fun onDestroy() {
        // clear() disposes pending calls, so a reply that arrives after destroy does not reach
        // this fragment's callbacks.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Key under which newInstanceWithBatchCode adds the batch code to the fragment's
         * arguments.
         */
        private const val ARG_BATCH_CODE = "batch_code"

        fun newInstance(data: MetaData?, tab: Tab): BatchesTabFragment = BasePaymentsFragment.withArguments(BatchesTabFragment(), data, tab)

        /**
         * Builds the tab as newInstance does, then adds the batch code to the same arguments
         * bundle; if withArguments left no bundle, the code is dropped.
         */
        fun newInstanceWithBatchCode(data: MetaData?, tab: Tab, batchCode: String?): BatchesTabFragment =
            newInstance(data, tab).apply { arguments?.putString(ARG_BATCH_CODE, batchCode) }
    }
}
