/*
 * Shows the offered users as check boxes once the recipients request for the course and type
 * returns. Those users who were passed in as already chosen start checked. The chosen map, keyed
 * by user id, is the one record of the selection: check box changes add or remove entries, and
 * done returns its values. The request is disposed when the activity is destroyed.
 */
package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks the recipients of a course's recommendation from the users that the backend offers;
 * done returns them under "extra_selected_items".
 */
class RecommendReceiptActivity : BaseActivity() {

    /**
     * Keyed by id, so each user is held once. Insertion order is kept, so done returns users in
     * the order they were chosen, with the preselected ones first. Users passed in but not offered
     * by the backend stay chosen.
     */
    private val chosen = LinkedHashMap<Int, RecommendUser>()
    private var load: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend_receipt)
        title = intent.getStringExtra(EXTRA_TITLE)
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra(EXTRA_SELECTED) as? ArrayList<RecommendUser>)?.forEach { chosen[it.id] = it }
        val list = findViewById<LinearLayout>(R.id.ll_recipients)
        load = getDataManager().getService(StoreService::class.java)
            .getRecipients(intent.getIntExtra(EXTRA_COURSE_ID, -1), intent.getIntExtra(EXTRA_TYPE, 1))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ users ->
                users.forEach { user ->
                    list.addView(CheckBox(this).apply {
                        text = user.name
                        // The check state is set before the listener is attached, so the initial
                        // check does not write into chosen.
                        isChecked = chosen.containsKey(user.id)
                        setOnCheckedChangeListener { _, checked -> if (checked) chosen[user.id] = user else chosen.remove(user.id) }
                    })
                }
            }, { showError(it.message) })
        findViewById<Button>(R.id.btn_select_done).setOnClickListener {
            // Tapping done before the list loads returns the preselected users unchanged.
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SELECTED, ArrayList(chosen.values)))
            finish()
        }
    }

    override fun onDestroy() {
        load?.dispose()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_COURSE_ID = "extra_course_id"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_RECOMMEND_TITLE = "extra_recommend_title"
        const val EXTRA_RECOMMEND_MESSAGE = "extra_recommend_message"
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_SELECTED = "extra_selected_items"

        /**
         * Puts the course id, title, type and preselected users under the keys that onCreate
         * reads; a missing course id or type defaults there to -1 or 1.
         */
        fun createIntent(context: Context, courseId: Int, title: String, type: Int, selected: ArrayList<RecommendUser>): Intent =
            Intent(context, RecommendReceiptActivity::class.java).putExtra(EXTRA_COURSE_ID, courseId)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_SELECTED, selected)
    }
}
