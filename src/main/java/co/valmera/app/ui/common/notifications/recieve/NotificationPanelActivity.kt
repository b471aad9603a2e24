/*
 * Shows a tabbed notification panel. Every user gets a received tab; tutors whose presenter
 * reports notification access also get sent and scheduled tabs and a create button. onCreate
 * inflates the layout, injects and attaches the presenter, then builds the toolbar, pager, button
 * and help-video row in that order, since each step reads the presenter. The pager's
 * NotificationsFragment instances report scheduled counts back through the Callback, which
 * relabels the third tab. The help video found during setup is kept in a field that the row's
 * click handler reads later.
 */
package co.valmera.app.ui.common.notifications.recieve

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity

import kotlinx.android.synthetic.main.activity_notification_panel.*

import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.data.analytics.tracking.UxCamSingleton
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.BaseView
import co.valmera.app.ui.common.notifications.list.NotificationsFragment
import co.valmera.app.ui.common.utils.adapters.CourseTabsAdapter
import co.valmera.app.ui.common.utils.dialogs.DeeplinkDialog
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeeplinkHelper

import java.util.HashMap
import java.util.Locale

import javax.inject.Inject

class NotificationPanelActivity : BaseActivity(), NotificationsFragment.Callback {

    @Inject
    lateinit var presenter: BasePresenter<BaseView>

    @Inject
    lateinit var uxCamSingleton: UxCamSingleton

    companion object {
        /**
         * Plays the stored help video through the deeplink router. When setupHelpVideo found no
         * matching video the field is null and the click does nothing.
         */
        fun openHelpVideo(activity: NotificationPanelActivity, view: View) {
            activity.helpVideoData?.let { DeeplinkHelper.DeeplinkRouter.playHelpVideo(activity, it) }
        }

        /**
         * Logs the click to UxCam and to EventTracker, with screen name and tutor id, before
         * choosing where to go, so both branches are tracked. When the create toggle is off, a
         * DeeplinkDialog points the user to help chat with the presenter's help chat param;
         * otherwise CreateNotificationsActivity is started.
         */
        fun onCreateNotificationClick(activity: NotificationPanelActivity, view: View) {
            activity.uxCamSingleton.logEvent("Create Notification Click", null)
            val attributes: HashMap<String, Any> = HashMap()
            attributes["screen_name"] = "notification"
            attributes["tutor_id"] = activity.presenter.getDataManager().getTutorId()
            EventTracker.trackEvent("create_notification_click", attributes, activity)

            if (!activity.canCreateNotifications()) {
                val deeplinkModel =  DeeplinkModel().apply {
                    screen = "SCREEN_HELP_CHAT"
                    paramOne = activity.presenter.getDataManager().getHelpChatParam()
                    paramTwo = ""
                }
                DeeplinkDialog(activity, deeplinkModel).show()
            } else activity.startActivity(Intent(activity, CreateNotificationsActivity::class.java))
        }
    }
    /**
     * True only when the presenter's create-notifications flag equals the YES feature toggle
     * value; any other value blocks creation.
     */
    private fun canCreateNotifications() = presenter.getCreateNotificationsFlag() == AppConstants.FeatureToggle.YES.value

    /**
     * Written by setupHelpVideo and read by openHelpVideo.
     */
    private var helpVideoData: HelpVideoData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_panel)
        // Must run before setupViews, because every setup step reads the lateinit presenter, which
        // throws if it is read before injection.
        injectDependencies()
        setupViews()
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupViews() {
        setupToolbar()
        setupViewPager(view_pager_notifications)
        setupFab()
        setupHelpVideo()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setTitle(R.string.notification_text)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter: CourseTabsAdapter = CourseTabsAdapter(supportFragmentManager)
        adapter.addFragment(NotificationsFragment().withType("RECEIVED") , getString(R.string.received_notifications))
        // SENT and SCHEDULED are added under the same tutor-and-access check used by setupFab and
        // onScheduledCountChanged. The pager therefore has either 1 tab or 3, and the scheduled
        // tab is at index 2 whenever it exists.
        if (presenter.isTutor() && presenter.hasNotificationAccess()) {
            adapter.addFragment(NotificationsFragment().withType("SENT"), getString(R.string.sent_notifications))
            adapter.addFragment(NotificationsFragment().withType("SCHEDULED"), getString(R.string.scheduled_notifications))
        }
        viewPager.adapter = adapter
        tab_layout_notification.setupWithViewPager(viewPager)

        viewPager.addOnPageChangeListener(NotificationPageChangeListener(adapter, this))
    }

    private fun setupHelpVideo() {
        // Picks the first non-null video of the notification-bottom type. The row shows only when
        // such a video exists and the user is a tutor. If the presenter returns no list, the row
        // keeps its layout default and gets no click handler.
        presenter.getHelpVideos()?.let { helpVideos ->
            helpVideoData = helpVideos.firstOrNull { it != null && it.type == AppConstants.HelpVideoType.NOTIFICATION_BOTTOM.value }
            if (helpVideoData == null || !presenter.isTutor()) {
                ll_help_videos.visibility = View.GONE
            } else {
                ll_help_videos.visibility = View.VISIBLE
                val helpText = ll_help_videos?.findViewById<TextView>(R.id.tv_help_text)
                helpText?.text = helpVideoData?.buttonText
            }
            ll_help_videos.setOnClickListener{openHelpVideo(this,it)}
        }
    }

    override fun onScheduledCountChanged(scheduledCount: Int?) {
        if (presenter.isTutor() && presenter.hasNotificationAccess()) {
            // Index 2 is the scheduled tab. Example: a count of 3 gives the title followed by (3),
            // while a null or 0 count restores the bare title.
            tab_layout_notification?.getTabAt(2)?.let {
                val title: String = getString(R.string.scheduled_notifications)
                val count: String? = scheduledCount?.let { String.format(Locale.getDefault(), "(%d)", it) }
                it.setText(if ((scheduledCount ?: 0) > 0) "$title$count" else title)
            }
        }
    }

    private fun setupFab() {
        if (presenter.isTutor() && presenter.hasNotificationAccess()) {
            // The tab strip is hidden for users who only have the received tab, matching the
            // single-tab pager.
            tab_layout_notification.visibility = View.VISIBLE
            fab_notification.show()

            fab_notification.setOnClickListener { onCreateNotificationClick(this, it) }
        } else {
            tab_layout_notification.visibility = View.GONE
            fab_notification.hide()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // Up goes through onBackPressed, which finishes the activity; returning true marks the
            // item as handled.
            item.itemId == android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        finish()
    }
}
