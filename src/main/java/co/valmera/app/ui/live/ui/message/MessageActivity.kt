/*
 * Shows a fullscreen live-session messaging panel that covers half the screen along one axis,
 * chosen from the "orientationMode" extra or the current rotation. onCreate sizes the panel first.
 * initViews then reads the intent extras, builds the session-ended dialog and the banner handler,
 * subscribes to the LiveSessionManager event bus, and wires a ViewPager to a TabLayout. Bus events
 * arrive on the main thread and update the room tab title, show the ended dialog, or refresh a
 * connection banner that hides itself 2.5 seconds after a CONNECTED state. The handler and
 * runnable are shared by every banner update, and onDestroy disposes the subscription and cancels
 * any pending hide.
 */
package co.valmera.app.ui.live.ui.message

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import androidx.fragment.app.FragmentPagerAdapter

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.room.settings.ChatFragmentFactory
import co.valmera.app.ui.live.LiveSessionManager
import co.valmera.app.ui.live.events.ConnectionStateEvent
import co.valmera.app.ui.live.events.LiveEvent
import co.valmera.app.ui.live.events.ParticipantCountEvent
import co.valmera.app.ui.live.events.SessionEndedEvent
import co.valmera.app.ui.live.screens.message.MessageFragment
import co.valmera.app.ui.live.screens.participants.ParticipantsFragments
import co.valmera.app.utils.ErrorLogger

import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity : BaseActivity() {

    private var userId : Int = 0
    private var targetName : String? = null
    private var rtmToken : String? = null
    // Set to true on every banner update and not reset when the banner hides, so after the first
    // update each later update cancels any pending hide first.
    private var bannerVisible : Boolean = false
    // Starts at 1, is replaced by the manager's count in initViews, and is then kept current by
    // ParticipantCountEvent.
    private var roomCount: Int = 1
    // Built in initViews before the subscription starts, so the non-null assertion in handleEvent
    // holds for every bus event.
    private var sessionEndedDialog: AlertDialog? = null
    private var disposables = CompositeDisposable()

    private var handler : Handler? = null
    private var hideBannerRunnable : Runnable? = null

    private val emptyString: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //now this activity only remain fullscreen, no status bar on top
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_message)


        // Mode 1 gives a half-height portrait panel and mode 2 a half-width landscape panel; any
        // other value, including the default 0 when the extra is missing, follows the current
        // configuration.
        val orientationMode = intent.getIntExtra("orientationMode", 0)

        when (orientationMode){
            1 -> { //portrait, always full width and half height
                // Rotation is locked only below API 26, but the panel is sized by the mode on
                // every API level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                applyHalfHeight()
            }
            2 -> { //landscape, always half width and full height
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                applyHalfWidth()
            }
            else -> { // auto width and height based on device rotation
                when(resources.configuration.orientation){
                    Configuration.ORIENTATION_LANDSCAPE -> applyHalfWidth()
                    else -> applyHalfHeight()
                }
            }
        }



        initViews()
    }

    // Uses the system display metrics, so a 1920 px tall display gives a 960 px panel; the width
    // stays as the layout defines it.
    private fun applyHalfHeight(){
        ll_message_main.layoutParams.height = Resources.getSystem().displayMetrics.heightPixels/2
    }
    // Takes the larger of half the width and half the height, which is half the longer side. For
    // example, 1080x1920 gives 540 and 960, so 960 is used.
    private fun applyHalfWidth(){
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels/2
        val widthInLandscape = Resources.getSystem().displayMetrics.heightPixels/2

        // use the larger of half the screen height and half the screen width
        if (widthInLandscape > screenWidth)
            ll_message_main.layoutParams.width = widthInLandscape
        else
            ll_message_main.layoutParams.width = screenWidth
    }

    private fun initViews() {
        userId = intent.getIntExtra("userId", 0)
        targetName = intent.getStringExtra("targetName")
        rtmToken = intent.getStringExtra("rtmToken")
        val isTutor = intent.getBooleanExtra("isTutor",false)
        val manager = LiveSessionManager.getInstance()
        roomCount = manager.getRoomCount()
        sessionEndedDialog = createExitDialog()
        handler = Handler()
        hideBannerRunnable = Runnable { hideInternetBanner() }

        // The banner is shown at start only when the session is not already CONNECTED, so a
        // healthy start shows nothing.
        if (manager.getConnectionState() != "CONNECTED") {

            updateConnectionBanner(handler, hideBannerRunnable, manager.getConnectionState())
        }

        subscribeToEvents()
        
        // A limit of 3 keeps every page (at most three) alive, so switching tabs does not recreate
        // the chat or settings fragments.
        view_pager_message.offscreenPageLimit = 3
        view_pager_message.adapter = MessagePagerAdapter(supportFragmentManager, userId.toString(), targetName, roomCount, isTutor, this)
        tab_layout_message.setupWithViewPager(view_pager_message)
        val selectedTabColor= ContextCompat.getColor(this, R.color.intercom_composer_blue)
        val unselectedTabColor= ContextCompat.getColor(this, R.color.gray100)
        // Only tab 0 is tinted because it is selected at start. For non-tutors the adapter has one
        // page, so getTabAt(1) is null and the safe call skips it.
        setTabIcons(selectedTabColor)
        tab_layout_message.addOnTabSelectedListener(TabSelectionListener(unselectedTabColor, selectedTabColor, this))




        // A tap acts only in the ABORTED state and when a target name exists; it logs out and logs
        // back in with the token from the intent.
        tv_internet_banner.setOnClickListener {
            if (LiveSessionManager.getInstance().getConnectionState() == "ABORTED") {
                if (targetName != null) {
                    LiveSessionManager.getInstance().logout()
                    LiveSessionManager.getInstance().login(rtmToken, userId, targetName!!, true)
                }
            }
        }

        message_cancel.setOnClickListener {
            onBackPressed()
        }

    }

    private fun setTabIcons(selectedTabColor: Int) {
        tab_layout_message.getTabAt(0)?.setIcon(R.drawable.ic_chat_grey)
        tab_layout_message.getTabAt(0)?.icon?.setColorFilter(selectedTabColor, android.graphics.PorterDuff.Mode.SRC_IN)
        tab_layout_message.getTabAt(1)?.setIcon(R.drawable.ic_peoples_grey)
    }

    // The dialog cannot be dismissed by back or an outside tap, so the OK button is the only way
    // out. It resets the application's liveSessionId to -1 and finishes with RESULT_CANCELED.
    private fun createExitDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setPositiveButton(getString(R.string.okay)) { _, _ ->
                (application as ValmeraApplication).liveSessionId = -1
                finishWithCancel()
            }
            .setCancelable(false)
            .create()
    }

    private fun finishWithCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    // Subscribing on io and observing on the main thread lets handleEvent touch views directly. An
    // error ends the stream after being logged, so later events are not received.
    private fun subscribeToEvents() {
        disposables.add(LiveSessionManager.getInstance().getEventBus().toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            handleEvent(it)
        }, {
            logError(it)
        }))
    }

    private fun hideInternetBanner() {
        tv_internet_banner.visibility = View.GONE

    }

    // Cancelling the pending hide first stops a runnable from an earlier CONNECTED state from
    // hiding a newer banner. Only CONNECTED schedules a hide. An unknown state shows the banner
    // again with whatever text and color it last had.
    private fun updateConnectionBanner(handler: Handler?, hideBannerRunnable: Runnable?, state: String?) {
        if (bannerVisible && hideBannerRunnable != null && handler != null) {
            handler.removeCallbacks(hideBannerRunnable)
        }
        var autoremove = true
        bannerVisible = true
        when (state) {
            "DISCONNECTED" -> {
                tv_internet_banner.text = getString(R.string.no_internet1)
                tv_internet_banner.setBackgroundColor(ContextCompat.getColor(this, R.color.ayp_red))
                autoremove = false
            }
            "ABORTED" -> {
                tv_internet_banner.text = getString(R.string.disconnected_tap_to_refresh)
                tv_internet_banner.setBackgroundColor(ContextCompat.getColor(this, R.color.ayp_red))
                autoremove = false
            }
            "CONNECTING" -> {
                tv_internet_banner.text = getString(R.string.connecting)
                tv_internet_banner.setBackgroundColor(ContextCompat.getColor(this, R.color.orange1))
                autoremove = false
            }
            "RECONNECTING" -> {
                tv_internet_banner.text = getString(R.string.reconnecting)
                tv_internet_banner.setBackgroundColor(ContextCompat.getColor(this, R.color.orange1))
                autoremove = false
            }
            "CONNECTED" -> {
                tv_internet_banner.text = getString(R.string.connected)
                tv_internet_banner.setBackgroundColor(ContextCompat.getColor(this, R.color.ForestGreen))
            }
            else -> {
                autoremove = false
            }
        }
        tv_internet_banner.visibility = View.VISIBLE
        if (autoremove && hideBannerRunnable != null && handler != null) {
            handler.postDelayed(hideBannerRunnable, 2500L)
        }
    }

    // Only the message is kept; the new Exception carries a stack trace from this method rather
    // than the original one.
    private fun logError(it: Throwable) {
        ErrorLogger.logException(Exception(it.message))
    }

    // A SessionEndedEvent is ignored while the dialog is already showing, so repeated end events
    // do not reopen it or change its message.
    private fun handleEvent(it: LiveEvent) {
        if (it is ParticipantCountEvent) {
            roomCount = it.count
            updateRoomTitle()
        } else if (it is SessionEndedEvent && !sessionEndedDialog!!.isShowing) {
            setEndedMessage(sessionEndedDialog, it.reason)
            sessionEndedDialog?.show()
        } else if (it is ConnectionStateEvent) {
            updateConnectionBanner(handler, hideBannerRunnable, it.state)
        }
    }

    // Appends the reason in parentheses. For example, "timeout" adds " (timeout)", while a null or
    // empty reason leaves the base text.
    private fun setEndedMessage(dialog: AlertDialog?, reason: String?) {
        var endMsg = getString(R.string.live_session_ended_by_tutor)
        if (!TextUtils.isEmpty(reason)) {
            endMsg += " ($reason)"
        }
        dialog?.setMessage(endMsg)
    }

    private fun updateRoomTitle() {
        // The format string receives the room label and then the count. With a single-page adapter
        // there is no tab 1, so nothing is written.
        val title = String.format(getString(R.string.channel_title), getString(R.string.room), roomCount)
        tab_layout_message.getTabAt(1)?.text = title
    }



    // Tutors get three pages (chat, room, settings); everyone else gets only the chat page.
    class MessagePagerAdapter(fm: FragmentManager, val userId: String, val channelName: String?, val participantCount: Int, val isTutor: Boolean, val context: Context) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return if (isTutor) {
                3
            } else{
                1
            }
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> MessageFragment.getInstance(Bundle().apply {
                    putString("userId", userId)
                    putString("channelName", channelName)
                })
                1 -> ParticipantsFragments.getInstance(Bundle())
                else -> ChatFragmentFactory.newInstance(LiveSessionManager.getInstance().isChatAllowed.value!!, true, LiveSessionManager.getInstance().getChatSettings(), true)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> context.getString(R.string.chat)
                1 -> context.getString(R.string.room)
                else -> context.getString(R.string.settings)
            }
        }
    }

    // The room tab (position 1) always hides the soft keyboard, while other tabs only request it
    // hidden. Icons are tinted selected or unselected as the selection changes.
    private class TabSelectionListener(val unselectedColor: Int, val selectedColor: Int, private val activity: MessageActivity) :
        TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            when (tab.position) {
                1 -> {
                    activity.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                }
                else -> {
                    activity.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                }
            }

            tab.icon?.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            tab.icon?.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {}
    }

    // Each branch sets both dimensions so the previous orientation's size does not linger.
    // Landscape uses half of the current width, unlike applyHalfWidth, which uses half the longer
    // side.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when(newConfig.orientation){
            Configuration.ORIENTATION_LANDSCAPE->{
                //landscape
                ll_message_main.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                ll_message_main.layoutParams.width = Resources.getSystem().displayMetrics.widthPixels/2
            }

            else->{
                //portrait
                ll_message_main.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                ll_message_main.layoutParams.height = Resources.getSystem().displayMetrics.heightPixels/2
            }
        }
    }

    // Back, and the cancel button that calls it, finish with RESULT_OK; only the ended dialog's
    // button finishes with RESULT_CANCELED.
    override fun onBackPressed() {
        finishWithResultOk()
    }

    private fun finishWithResultOk() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    // Disposing the subscription and removing the pending hide stop callbacks from reaching views
    // after destruction.
    override fun onDestroy() {
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        hideBannerRunnable?.let { handler?.removeCallbacks(it) }
        setResult(Activity.RESULT_CANCELED)
        super.onDestroy()
    }
}
