/*
 * A lazily made presenter fetches batches and courses. Each row is a flag-and-model pair, true for
 * a batch, and its index matches the list position. Rows whose kind and value match the caller's
 * two extras start checked. Done splits the checked rows back into the same two extras. Up
 * finishes with no result set, which a caller sees as cancelled.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.model.notifications.RecipientsResponse
import co.valmera.app.data.network.services.NotificationService
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.MvpView

/**
 * Picks a notification's recipients: the tutor's batches and courses from the backend, with the
 * caller's selection checked; Done returns the picked ones.
 */
class NotificationRecipientsActivity : BaseActivity() {

    /**
     * Made per activity instead of injected; it only wraps the recipients call.
     */
    private class RecipientsPresenter(activity: BaseActivity) : BasePresenter<MvpView>(activity.getDataManager()) {
        fun load(onLoaded: (RecipientsResponse) -> Unit) =
            execute(dataManager.getService(NotificationService::class.java).getRecipients(), onLoaded)
    }

    /**
     * Lazy, so onDestroy can tell whether it was ever made and attached.
     */
    private val presenter = lazy { RecipientsPresenter(this).also { it.attachView(this) } }
    private val rows = ArrayList<Pair<Boolean, RecipientModel>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_recipients)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setTitle(R.string.notif_select_recipients)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.btn_done).setOnClickListener { onDone() }
        presenter.value.load { onRecipientsLoaded(it) }
    }

    private fun onRecipientsLoaded(response: RecipientsResponse) {
        // Matching is by kind plus value, so a batch and a course that share a value stay apart;
        // for example, a selected batch with value 7 checks only the batch row with value 7.
        val picked = (intent.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_BATCHES_ARRAY") ?: arrayListOf()).map { true to it.value } +
            (intent.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_COURSES_ARRAY") ?: arrayListOf()).map { false to it.value }
        rows.clear()
        // Batches come before courses, which fixes the row order that the pre-checks and Done rely
        // on.
        response.batches?.forEach { rows.add(true to it) }
        response.courses?.forEach { rows.add(false to it) }
        val list = findViewById<ListView>(R.id.lv_recipients)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
            rows.map { (isBatch, model) -> getString(if (isBatch) R.string.notif_recipient_batch else R.string.notif_recipient_course, model.name) })
        rows.forEachIndexed { i, (isBatch, model) -> if (picked.contains(isBatch to model.value)) list.setItemChecked(i, true) }
    }

    private fun onDone() {
        val checked = findViewById<ListView>(R.id.lv_recipients).checkedItemPositions
        // Positions never checked read as false. If Done is pressed before loading, rows is empty
        // and both results are empty lists.
        val picked = rows.filterIndexed { i, _ -> checked.get(i) }
        val data = Intent()
        data.putParcelableArrayListExtra("PARAM_SELECTED_BATCHES_ARRAY", ArrayList(picked.filter { it.first }.map { it.second }))
        data.putParcelableArrayListExtra("PARAM_SELECTED_COURSES_ARRAY", ArrayList(picked.filter { !it.first }.map { it.second }))
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onDestroy() {
        // Avoids creating a presenter only to detach it.
        if (presenter.isInitialized()) presenter.value.detachView()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
