/*
 * Shows one notification passed in through the launching intent: a coloured scheduled or sent
 * label, the card fields, a creator line and a horizontal strip of recipients. onCreate inflates
 * the layout, injects and attaches the presenter, then reads the intent and fills the views.
 * Delete goes through the presenter, which answers with onNotificationDeleted or
 * showCantDeleteError. Edit opens CreateNotificationsActivity with the same data, and this screen
 * closes with RESULT_OK when the edit reports success. isScheduled is set while reading the
 * intent, before the menu is built, and it decides both the label and whether Edit is offered.
 */
package co.valmera.app.ui.common.notifications.details

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.data.analytics.events.AnalyticsEvents
import co.valmera.app.ui.common.notifications.details.MvpPresenter
import co.valmera.app.ui.common.notifications.details.MvpView
import co.valmera.app.ui.common.recipients.adapter.RecipientAdapter
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ImageLoader
import kotlinx.android.synthetic.main.activity_notification_detail.*
import kotlinx.android.synthetic.main.activity_notification_detail.view.*
import javax.inject.Inject

class NotificationDetailActivity : BaseActivity(), RecipientAdapter.Listener, MvpView {

    @Inject
    lateinit var presenter: MvpPresenter<MvpView>

    /**
     * Stays null until readIntentData runs; if the intent carries no parcelable under
     * PARAM_NOTIFICATION_DATA, the screen goes back instead of populating.
     */
    private var notificationData: NotificationData? = null
    private var adapter: RecipientAdapter? = null
    /**
     * Defaults to true, so a missing PARAM_TYPE or any value other than "SENT" shows the
     * notification as scheduled.
     */
    private var isScheduled: Boolean = true

    // Closes this screen with RESULT_OK once the edit screen reports success
    private val editLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onEditResult)

    override fun showCantDeleteError() {
        showToast(getString(R.string.cant_delete_this_notification))
    }

    override fun showCantEditError(reason: Int) {
        showError(R.string.you_cant_edit_this)
    }

    /**
     * RESULT_OK is set before finish so it reaches whichever screen started this one for a result.
     */
    override fun onNotificationDeleted() {
        showToast(getString(R.string.notification_deleted))
        setResult(RESULT_OK)
        finish()
    }

    private fun readIntentData(intent: Intent) {
        notificationData = intent.getParcelableExtra(PARAM_NOTIFICATION_DATA)

        // getStringExtra returns null for an absent key; the null would not equal "SENT" anyway,
        // so hasExtra only makes the intent explicit.
        if (intent.hasExtra(PARAM_TYPE) && intent.getStringExtra(PARAM_TYPE) == PARAM_TYPE_SENT) {
            isScheduled = false
        }

        // isScheduled must already be final here, because populateViews picks the label from it.
        if (notificationData != null) populateViews() else onBackPressed()
    }

    private fun initPresenter() {
        // presenter is lateinit, so injection has to come before onAttach; reading it earlier
        // throws UninitializedPropertyAccessException.
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.notification_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    @SuppressLint("SetTextI18n")
    private fun populateViews() {
        setupToolbar()

        if (isScheduled) {
            layout_item_notification.tv_type_label.text = "SCHEDULED"
            layout_item_notification.tv_type_label.setTextColor(ContextCompat.getColor(this, R.color.absent_red))
            layout_item_notification.tv_type_label.setBackgroundColor(ContextCompat.getColor(this, R.color.lightred))
            layout_item_notification.tv_type_label.visibility = View.VISIBLE
        } else {
            layout_item_notification.tv_type_label.text = "SENT"
            layout_item_notification.tv_type_label.setTextColor(ContextCompat.getColor(this, R.color.present_green))
            layout_item_notification.tv_type_label.setBackgroundColor(ContextCompat.getColor(this, R.color.lightgreen))
            layout_item_notification.tv_type_label.visibility = View.VISIBLE
        }

        // The adapter starts empty and is only filled at the end of this method, once recipients
        // are parsed.
        val recipients = ArrayList<String>()

        adapter = RecipientAdapter(this, recipients, false, this)
        rv_recipients.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rv_recipients.adapter = adapter

        // The notification's type field serves as the card title; an empty or null type hides the
        // title view entirely.
        val title = notificationData?.type
        if (!TextUtils.isEmpty(title))
            layout_item_notification.tv_title.text = notificationData?.type
        else
            layout_item_notification.tv_title.visibility = View.GONE

        val message = notificationData?.message
        if (!TextUtils.isEmpty(message))
            layout_item_notification.tv_detail.text = notificationData?.message
        else
            layout_item_notification.tv_detail.visibility = View.GONE


        val date = notificationData?.notificationDate
        if (!TextUtils.isEmpty(date)) {
            // The pattern expects a UTC timestamp with milliseconds and a literal Z suffix.
            layout_item_notification.tv_time_ago.text = notificationData?.notificationDate?.let { DateUtils2.formatDate(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") }
            layout_item_notification.tv_time_ago.visibility = View.VISIBLE
            layout_item_notification.iv_time_ago.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the time row's space, so the card layout does not
            // shift when the date is absent.
            layout_item_notification.tv_time_ago.visibility = View.INVISIBLE
            layout_item_notification.iv_time_ago.visibility = View.INVISIBLE
        }


        // The logo load runs even when iconUrl is null, with ic_notification_read as the
        // placeholder.
        ImageLoader.loadImage(layout_item_notification.iv_notification_logo, notificationData?.iconUrl, R.drawable.ic_notification_read)

        val imageUrl = notificationData?.imageUrl
        if (!TextUtils.isEmpty(imageUrl)) {
            layout_item_notification.iv_notification.visibility = View.VISIBLE
            notificationData?.imageUrl?.let {
                ImageLoader.loadImage(layout_item_notification.iv_notification, notificationData?.imageUrl, R.drawable.course_placeholder)
            }
        } else {
            layout_item_notification.iv_notification.visibility = View.GONE
        }


        // The creator line appears only when both the tutor name and the creation time are
        // non-empty; either one missing hides it.
        if (!TextUtils.isEmpty(notificationData?.tutorName) && !TextUtils.isEmpty(notificationData?.createdAt)) {
            tv_created_by.text = notificationData?.createdAt?.let { String.format(getString(R.string.created_by_at), notificationData?.tutorName, DateUtils2.formatDate(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")) }
            tv_created_by.visibility = View.VISIBLE
        } else {
            tv_created_by.visibility = View.GONE
        }

        // Recipients arrive as one comma-separated string, for example "A,B,C" becomes three
        // chips. split does not trim, so "A, B" yields " B" with a leading space.
        if (!TextUtils.isEmpty(notificationData?.recipients)) {
            val list = notificationData?.recipients?.split(",")

            adapter?.setData(ArrayList(list!!))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notification_detail)

        // The presenter must be attached before readIntentData, since populating the views can
        // lead to presenter use.
        initPresenter()
        readIntentData(intent)
    }

    override fun onDestroy() {
        // Detaching before super.onDestroy stops the presenter from calling back into a view that
        // is being torn down.
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_delete, menu)

        // The options menu is created after onCreate, so isScheduled already reflects the intent;
        // sent notifications keep only Delete.
        if (!isScheduled) {
            menu.findItem(R.id.option_edit).isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Delete and Edit do not return true themselves; they fall through to the superclass
        // result.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.option_delete -> {
                // Analytics is wrapped in try/catch so a logging failure cannot block the delete.
                // The string templates turn null fields into the text "null".
                try{
                    HashMap<String, Any>().apply {
                        put("notificationTitle","${notificationData?.type}")
                        put("notificationId","${notificationData?._id}")
                        AnalyticsEvents.logNotificationDeleteEvent(this@NotificationDetailActivity, this)
                    }
                }catch (e: java.lang.Exception){}
                // The delete request is sent only when the notification has an id; the outcome
                // comes back through the MvpView callbacks.
                notificationData?._id?.let { presenter.deleteNotification(it) }
            }
            R.id.option_edit -> {
                try{
                    HashMap<String, Any>().apply {
                        put("notificationTitle","${notificationData?.type}")
                        put("notificationId","${notificationData?._id}")
                        AnalyticsEvents.logNotificationEditEvent(this@NotificationDetailActivity, this)
                    }
                }catch (e: java.lang.Exception){}

                // The same parcelable is passed to the edit screen under the same key, so that
                // screen reads it as the notification to edit.
                if (notificationData != null) {
                    val intent = Intent(this, CreateNotificationsActivity::class.java)
                    intent.putExtra(PARAM_NOTIFICATION_DATA, notificationData)
                    editLauncher.launch(intent)
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Any result other than RESULT_OK, including a cancelled edit, leaves this screen open with
     * its original data.
     */
    private fun onEditResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    companion object {
        /**
         * These keys and the "SENT" value must match what launching screens put into the intent.
         */
        private const val PARAM_NOTIFICATION_DATA = "PARAM_NOTIFICATION_DATA"
        private const val PARAM_TYPE = "PARAM_TYPE"
        private const val PARAM_TYPE_SENT = "SENT"
    }
}
