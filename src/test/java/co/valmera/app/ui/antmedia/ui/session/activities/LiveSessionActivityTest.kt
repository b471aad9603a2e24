/*
 * Robolectric tests for LiveSessionActivity, opened for class 501, against the BackendTest backend
 * and the HMSRoomStandIn room. Tests push room events directly by adding or removing peers,
 * broadcasting typed messages, raising HMSExceptions and ending the room. freshRoom clears the
 * room, the SDK holder and the SessionHelper singleton before each test so no state carries over.
 * open keeps the activity controller in screen so tests can replay the pause, stop and restart
 * lifecycle. liveTutor and liveStudent reach a joined state first, and each test then checks the
 * screen, the SDK's room and peers, or the backend's session record, waiting on conditions with
 * waitFor. settle runs 20 rounds of a 50 ms real sleep plus 100 ms of main-looper time.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.fragments.WhiteboardFragment
import co.valmera.app.ui.antmedia.ui.session.helpers.SessionHelper
import co.valmera.app.ui.antmedia.ui.session.hms.HmsSdkHolder
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.video.VideoRendererEventListener
import com.google.android.exoplayer2.ui.PlayerView
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSRoomStandIn
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveSessionActivityTest : BackendTest() {

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The room, SDK holder and SessionHelper are shared singletons. Resetting them here stops
     * peers, messages or a joined SDK from one test leaking into the next.
     */
    @Before
    fun freshRoom() {
        HMSRoomStandIn.reset()
        HmsSdkHolder.release()
        SessionHelper.getInstance().release()
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    /**
     * Set by open, so lifecycle replays through screen only work after liveTutor, liveStudent or
     * open has run.
     */
    private lateinit var screen: ActivityController<LiveSessionActivity>

    /** Opened as the live-classes screen opens it for class 501. */
    private fun open(tutor: Boolean) = Robolectric.buildActivity(
        LiveSessionActivity::class.java,
        LiveSessionActivity.createIntent(context, tutor, "501", false, "0", "live_classes", null, 1)
    ).also { screen = it }.setup().get()

    /**
     * Takes the backend's record for session 501; first throws if no such session exists.
     */
    private fun session() = backend.list("liveSessions").first { it["id"].asInt == 501 }

    /** The tutor opens class 501 and it goes live. */
    private fun liveTutor(): LiveSessionActivity {
        signIn("tutor")
        // Returns only once the backend record's status has turned "live".
        return open(true).also { waitFor { session()["status"].asString == "live" } }
    }

    @Test
    fun tutorOpensTheClassJoinsTheRoomAndGoesLive() {
        signIn("tutor")
        val activity = open(true)
        // Infix `and` binds tighter than `!=`, so this reads as (flags and FLAG_SECURE) != 0: the
        // window must be secure.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // The HLS streaming state of the SDK's room must be running before the session is marked
        // live.
        waitFor { HmsSdkHolder.getSdk()?.getRoom()?.hlsStreamingState?.running == true }
        waitFor { session()["status"].asString == "live" }
        assertEquals("room501", HmsSdkHolder.getSdk()!!.getRoom()!!.roomId)
        assertNotNull(activity.findViewById(R.id.video_view))
    }

    @Test
    fun theTutorMutesTheMicrophone() {
        val activity = liveTutor()
        activity.findViewById<View>(R.id.ivMuteStatus).performClick()
        waitFor { ShadowToast.showedToast(context.getString(R.string.mic_disabled)) }
        // After muting, the mic label offers "unmute" and the local peer's audio track reports
        // muted.
        assertEquals(context.getString(R.string.unmute), activity.findViewById<TextView>(R.id.tvMic).text.toString())
        assertTrue(HmsSdkHolder.getSdk()!!.getLocalPeer()!!.audioTrack!!.isMute)
    }

    /** A student raises a hand in the tutor's room; the tutor opens the participants panel. */
    private fun raisedHand(): Pair<HMSPeer, View> {
        val activity = liveTutor()
        // The peer carries user id "2", which the decline test and the backend's handRaises keys
        // refer to.
        val peer = HMSRoomStandIn.addPeer("room501", "peer-2", "Rohan Mehta", "2", "student")
        // Setting the handraise metadata to HR_REQ is what raises the hand; the tutor is told
        // through a toast naming the peer.
        HMSRoomStandIn.updateMetadata("room501", peer.peerID, "{\"handraiseStatus\":\"HR_REQ\"}")
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("Rohan Mehta") == true }
        // Tapping the participant count opens the participants panel in fragmentContainer.
        activity.findViewById<View>(R.id.tvTotalParticipantCount).performClick()
        val panel = activity.findViewById<View>(R.id.fragmentContainer)
        // Waits until the panel is shown and has a row whose text is the peer's name followed by
        // the hand mark.
        waitFor { panel.views("Rohan Mehta ✋").isNotEmpty() && panel.isShown }
        return peer to panel
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches case-insensitively on contained text, so
     * callers use single() to insist on exactly one match.
     */
    private fun View.views(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun theTutorsCountFollowsTheRoom() {
        val activity = liveTutor()
        val count = activity.findViewById<TextView>(R.id.tvTotalParticipantCount)
        waitFor { count.text.isNotEmpty() }
        // Worked case: if before is 1, adding two peers must show 3 and removing one must show 2.
        val before = count.text.toString().toInt()
        HMSRoomStandIn.addPeer("room501", "peer-2", "Rohan Mehta", "2", "student")
        HMSRoomStandIn.addPeer("room501", "peer-4", "Meera Shah", "4", "student")
        waitFor { count.text.toString() == "${before + 2}" }
        HMSRoomStandIn.removePeer("room501", "peer-4")
        waitFor { count.text.toString() == "${before + 1}" }
    }

    @Test
    fun aRaisedHandShowsInTheTutorsListAndAcceptingItChangesThePeersRole() {
        val (peer, panel) = raisedHand()
        panel.views(context.getString(R.string.accept)).single().performClick()
        // Accepting the hand moves the peer to the "studenthandraise" role.
        waitFor { peer.hmsRole?.name == "studenthandraise" }
    }

    @Test
    fun aStudentRaisesAHandAndLowersIt() {
        signIn("student")
        val activity = open(false)
        waitFor { HmsSdkHolder.getSdk()?.getLocalPeer() != null }
        activity.findViewById<View>(R.id.ivHandRaise).performClick()
        // The backend keys hand raises by the student's user id "2", and the local peer's metadata
        // carries the same HR_REQ status.
        waitFor { session().getAsJsonObject("handRaises")?.get("2")?.asString == "HR_REQ" }
        assertEquals("{\"handraiseStatus\":\"HR_REQ\"}", HmsSdkHolder.getSdk()!!.getLocalPeer()!!.metadata)

        // a second tap lowers it, once the student confirms
        activity.findViewById<View>(R.id.ivHandRaise).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A second tap only lowers the hand after the dialog's positive button, and then the "2"
        // entry must be gone from the backend.
        waitFor { session().getAsJsonObject("handRaises")?.has("2") == false }
    }

    @Test
    fun decliningARaisedHandTellsTheRoom() {
        val (_, panel) = raisedHand()
        panel.views(context.getString(R.string.decline)).single().performClick()
        // Declining sends the room an HR_REQ_REJ message whose body names user id "2".
        waitFor { HmsSdkHolder.getSdk()!!.getRoom()!!.messages.any { it.type == "HR_REQ_REJ" && it.message == "{\"userId\":\"2\"}" } }
    }

    @Test
    fun theTutorTurnsChatOffInTheChatPanel() {
        val activity = liveTutor()
        activity.findViewById<View>(R.id.ivChat).performClick()
        val panel = activity.findViewById<View>(R.id.fragmentContainer)
        // The button is found through the panel's text, so the wait covers both the panel being
        // shown and the button existing.
        waitFor { panel.views(context.getString(R.string.turn_chat_off)).isNotEmpty() && panel.isShown }
        panel.views(context.getString(R.string.turn_chat_off)).single().performClick()
        waitFor { HmsSdkHolder.getSdk()!!.getRoom()!!.messages.any { it.type == "CHAT_DISABLED" } }
        // Once chat is off, the same panel offers exactly one "turn chat on" control.
        assertEquals(1, panel.views(context.getString(R.string.turn_chat_on)).size)
    }

    @Test
    fun withTheVideoPausedTheTutorIsAskedToResumeItBeforeSharing() {
        val activity = liveTutor()
        // Pausing video first makes the share button refuse with a toast instead of opening the
        // share menu.
        activity.findViewById<View>(R.id.ivVideoStatus).performClick()
        waitFor { ShadowToast.showedToast(context.getString(R.string.video_paused)) }
        activity.findViewById<View>(R.id.ivScreenShare).performClick()
        waitFor { ShadowToast.showedToast(context.getString(R.string.please_resume_video_to_ss)) }
    }

    @Test
    fun theTutorSharesAWhiteboardFromTheShareMenu() {
        val activity = liveTutor()
        activity.findViewById<View>(R.id.ivScreenShare).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnWhiteBoard).performClick()
        // Runs the pending fragment commit now, so the whiteboard fragment, tagged with its class
        // name, can be found right away.
        activity.supportFragmentManager.executePendingTransactions()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(WhiteboardFragment::class.java.name))
    }

    @Test
    fun aStudentIsToldWhenChatIsTurnedOff() {
        signIn("student")
        open(false)
        waitFor { HmsSdkHolder.getSdk()?.getRoom() != null }
        // An empty message of type CHAT_DISABLED is enough to set SessionHelper's chat-disabled
        // flag.
        HMSRoomStandIn.broadcast("room501", "", "CHAT_DISABLED")
        waitFor { ShadowToast.showedToast(context.getString(R.string.chat_disabled)) }
        assertTrue(SessionHelper.getInstance().getChatDisabled().get())
    }

    @Test
    fun whenTheClassTimeIsUpTheTutorIsToldAndLeavesTheRoom() {
        // The short expected duration is written before the tutor opens the class, so the class
        // clock runs out during the test.
        session().addProperty("expectedDuration", 10)
        // The class clock runs on the test's fast clock; the start's answer comes over HTTP.
        val activity = liveTutor()
        waitFor { activity.liveSessionViewModel.isSessionLive() }
        // A ConfirmDialog2 is shown first; then, within 20000 ms, the SDK is released and the
        // session ends with exactly one "end" event.
        waitFor { ShadowDialog.getShownDialogs().any { it is ConfirmDialog2 && it.isShowing } }
        waitFor(20_000) { HmsSdkHolder.getSdk() == null && session()["status"].asString == "ended" }
        assertEquals(1, session().getAsJsonArray("events").count { it.asJsonObject["type"].asString == "end" })
    }

    @Test
    fun tutorEndsTheClassOnTheServer() {
        val activity = liveTutor()
        // The end button asks first; the positive button confirms, and only then does the server
        // mark the session ended.
        activity.findViewById<View>(R.id.ivEndCall).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { session()["status"].asString == "ended" }
        // Ending also locks the room and finishes the activity.
        waitFor { HMSRoomStandIn.room("room501").locked && activity.isFinishing }
    }

    @Test
    fun aStudentSeesTheEndedDialogWhenTheTutorEndsTheRoom() {
        signIn("student")
        open(false)
        waitFor { HmsSdkHolder.getSdk()?.getRoom() != null }
        HMSRoomStandIn.endRoom("room501", "Tutor ended session! Thanks for coming!")
        // The expected text is the formatted ended-live message with "101" plus a trailing space,
        // and it must match exactly.
        waitFor { dialogShows(context.getString(R.string.label_ended_live_error, "101") + " ") }
    }

    private fun dialogShows(message: String) = dialogWith(message) != null

    /**
     * Returns the first showing dialog whose android.R.id.message text equals message exactly, or
     * null when none does.
     */
    private fun dialogWith(message: String) = ShadowDialog.getShownDialogs().firstOrNull {
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message
    } as AlertDialog?

    @Test
    fun aStudentsSlowNetworkErrorShowsItsCode() {
        signIn("student")
        open(false)
        waitFor { HmsSdkHolder.getSdk()?.getRoom() != null }
        // A student sees error 4005 as the slow-network message with the code appended in
        // parentheses.
        HMSRoomStandIn.error("room501", HMSException(4005, "ICE", "join", "ICE failed", "ICE failed", true))
        waitFor { dialogShows(context.getString(R.string.network_slow_error_student) + "(4005)") }
    }

    @Test
    fun aTutorsConnectionErrorShowsItsCode() {
        liveTutor()
        HMSRoomStandIn.error("room501", HMSException(1003, "WebSocket", "connect", "Socket failed", "Socket failed", false))
        // For the tutor the same kind of room error shows as a toast carrying code 1003, not a
        // dialog.
        waitFor { ShadowToast.showedToast(context.getString(R.string.label_live_session_connectivity_error, "1003")) }
    }

    @Test
    fun aStudentRejoinsTheRoomWhenTheNetworkComesBack() {
        signIn("student")
        open(false)
        waitFor { HmsSdkHolder.getSdk()?.getRoom() != null }
        val before = joins()
        // A connectivity broadcast makes the student rejoin, which the backend records as one more
        // "join" event.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { joins() > before }
    }

    @Test
    fun aStudentPlaysTheLiveClassesHlsStream() {
        // The tutor is put live on the backend first, so the student has a stream to play.
        tutorLive(backend, 501)
        signIn("student")
        val player = open(false).findViewById<PlayerView>(R.id.video_view)
        waitFor { player.player?.playbackState == Player.STATE_READY }
        assertEquals(View.VISIBLE, player.visibility)
        assertTrue(player.player!!.playWhenReady)
    }

    @Test
    fun aStudentAnswersARunningPollAndIsToldOnceItsTimeIsOver() {
        // Seeds poll 1 for session 501 with options "4" and "5" and no answers yet.
        backend.array("livePolls").add(backend.gson.toJsonTree(mapOf("id" to 1, "sessionId" to 501, "options" to listOf("4", "5"), "answers" to emptyMap<String, String>())))
        signIn("student")
        val activity = open(false)
        waitFor { HmsSdkHolder.getSdk()?.getRoom() != null }
        // Option index 1 is sent before index 0, yet the first row must read "4", so the list
        // follows the index order.
        HMSRoomStandIn.broadcast("room501", "{\"pollId\":\"1\",\"sessionId\":\"501\",\"question\":\"2+2?\",\"duration\":30," +
            "\"optionList\":[{\"index\":\"1\",\"text\":\"5\"},{\"index\":\"0\",\"text\":\"4\"}]}", "POLL_CREATED")
        val options = activity.findViewById<RecyclerView>(R.id.option_rv)
        waitFor { options.adapter?.itemCount == 2 }
        // The RecyclerView has no size until it is measured and laid out, and
        // findViewHolderForAdapterPosition returns null before that.
        options.measure(0, 0); options.layout(0, 0, 1080, 400)
        val first = options.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals("4", first.text.toString())
        first.performClick()
        // The answer is stored under user id "2" as option index "0".
        waitFor { backend.list("livePolls")[0].getAsJsonObject("answers")["2"]?.asString == "0" }

        // Moving the main looper 31 seconds ahead passes the poll's 30-second duration, so the
        // next tap only gets the time-over toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        first.performClick()
        assertEquals(context.getString(R.string.time_over_poll), ShadowToast.getTextOfLatestToast())
    }

    /** A student in class 501 once its tutor (the far side) is live. */
    private fun liveStudent(): LiveSessionActivity {
        tutorLive(backend, 501)
        signIn("student")
        return open(false).also { waitFor { HmsSdkHolder.getSdk()?.getRoom() != null } }
    }

    /**
     * isShown requires the view and all its ancestors to be visible, so hidden matches are
     * ignored.
     */
    private fun LiveSessionActivity.shows(text: Int) = window.decorView.views(getString(text)).any { it.isShown }

    @Test
    fun aStudentWhoseTutorIsLiveIsNotToldToWait() {
        val activity = liveStudent()
        HMSRoomStandIn.addPeer("room501", "peer-4", "Meera Shah", "4", "student")
        // Two participants means the local student plus the added peer.
        waitFor { SessionHelper.getInstance().getParticipants().size == 2 }
        // After six seconds of looper time the waiting-for-tutor notice must still be hidden,
        // because the tutor is already live.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(activity.shows(R.string.waiting_for_tutor))
    }

    @Test
    fun aStudentIsToldWhenTheTutorMutesAndUnmutesTheMic() {
        val activity = liveStudent()
        // The broadcasts are sent as coming from the room's tutor-role peer, and each reaction is
        // given up to 30000 ms.
        val tutor = HMSRoomStandIn.room("room501").peerList.first { it.hmsRole?.name == "tutor" }
        HMSRoomStandIn.broadcast("room501", "", "TUTOR_MIC_MUTED", tutor)
        waitFor(30_000) { activity.shows(R.string.tutor_muted_mic) }
        HMSRoomStandIn.broadcast("room501", "", "TUTOR_MIC_UNMUTED", tutor)
        waitFor(30_000) { activity.shows(R.string.tutor_unmuted_mic) }
    }

    @Test
    fun retryAfterAStudentsSessionErrorRejoinsTheRoom() {
        liveStudent()
        val peer = HmsSdkHolder.getSdk()!!.getLocalPeer()
        HMSRoomStandIn.error("room501", HMSException(4005, "ICE", "join", "ICE failed", "ICE failed", true))
        val message = context.getString(R.string.network_slow_error_student) + "(4005)"
        waitFor { dialogShows(message) }
        dialogWith(message)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A new local peer object, not the one captured before the error, shows that retry joined
        // the room again.
        waitFor { HmsSdkHolder.getSdk()?.getLocalPeer().let { it != null && it !== peer } }
    }

    @Test
    fun aTutorBackInTheClassHasWhatWasOnOnAndWhatWasMutedMuted() {
        val activity = liveTutor()
        activity.findViewById<View>(R.id.ivMuteStatus).performClick()
        waitFor { ShadowToast.showedToast(context.getString(R.string.mic_disabled)) }
        // After a full stop and restart, video stays on and the audio mute set before leaving is
        // kept.
        screen.pause().stop().restart().start().resume()
        val peer = HmsSdkHolder.getSdk()!!.getLocalPeer()!!
        assertFalse(peer.videoTrack!!.isMute)
        assertTrue(peer.audioTrack!!.isMute)
    }

    @Test
    fun aTutorClosesARoomErrorDialog() {
        liveTutor()
        HMSRoomStandIn.error("room501", HMSException(4001, "Room", "join", "Room full", "Room full", false))
        // The expected message joins the max-participant text, "\n \n" and the formatted error
        // code 4001.
        val message = context.getString(R.string.error_max_participant_reached) + "\n \n" + context.getString(R.string.error_code_meesage, "4001")
        waitFor { dialogShows(message) }
        val ok = dialogWith(message)!!.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, ok.visibility)
        ok.performClick()
        waitFor { !dialogShows(message) }
    }

    @Test
    fun afterADeniedScreenCaptureTheNextShareOpensTheShareMenu() {
        // Routes bindService for ScreenCaptureService to a Robolectric-built instance's binder.
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, ScreenCaptureService::class.java), Robolectric.setupService(ScreenCaptureService::class.java).onBind(null))
        val activity = liveTutor()
        activity.findViewById<View>(R.id.ivScreenShare).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnWhiteBoard).performClick()
        // Choosing the whiteboard under this setup starts an activity for result with request code
        // 12321.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult()?.requestCode == 12321 }
        // Delivering RESULT_CANCELED with the same intent makes the screen report that permission
        // was denied.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitFor { ShadowToast.showedToast(context.getString(R.string.share_screen_permission_denied)) }
        activity.findViewById<View>(R.id.ivScreenShare).performClick()
        // After the denial, the next share tap opens the share menu again instead of failing.
        assertTrue(ShadowDialog.getLatestDialog().let { it.isShowing && it.findViewById<View>(R.id.btnWhiteBoard) != null })
    }

    /**
     * Counts the session's "join" events in the backend; the rejoin tests compare it before and
     * after.
     */
    private fun joins() = session().getAsJsonArray("events").count { it.asJsonObject["type"].asString == "join" }

    /** Lets what is under way land: the backend's answers and what the screen does with them. */
    private fun settle() = repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    @Test
    fun comingBackToTheClassKeepsTheTutorInTheRoomOnceAndTheNetworksReturnRejoinsOnce() {
        val activity = liveTutor()
        HMSRoomStandIn.addPeer("room501", "peer-2", "Rohan Mehta", "2", "student")
        val count = activity.findViewById<TextView>(R.id.tvTotalParticipantCount)
        // "2" is the tutor plus the added peer.
        waitFor { count.text.toString() == "2" }
        val before = joins()
        screen.pause().stop().restart().start().resume()
        settle()
        // Coming back to the screen must not add the tutor to the room a second time.
        assertEquals(2, HMSRoomStandIn.room("room501").peerList.size)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { joins() > before }
        settle()
        // A single connectivity broadcast must cause exactly one rejoin, and the count must still
        // read "2" afterwards.
        assertEquals(before + 1, joins())
        assertEquals("2", count.text.toString())
    }

    @Test
    fun aTutorWhoMutedStaysMutedAfterRejoining() {
        val activity = liveTutor()
        activity.findViewById<View>(R.id.ivMuteStatus).performClick()
        waitFor { ShadowToast.showedToast(context.getString(R.string.mic_disabled)) }
        val peer = HmsSdkHolder.getSdk()!!.getLocalPeer()
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The wait requires a new local peer whose audio is still muted, and the label still
        // offers "unmute".
        waitFor { HmsSdkHolder.getSdk()?.getLocalPeer().let { it != null && it !== peer && it.audioTrack!!.isMute } }
        assertEquals(context.getString(R.string.unmute), activity.findViewById<TextView>(R.id.tvMic).text.toString())
    }

    /** The device's network goes down, or comes back, and the system says so. */
    private fun network(up: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Going down saves the current active network and clears it; coming back restores the
        // saved one. That makes down-then-up the required order, because an up with nothing saved
        // sets no network.
        if (!up) wifi = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(if (up) wifi else null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        settle()
    }
    private var wifi: NetworkInfo? = null

    @Test
    fun aNetworkDropTellsTheTutorThereIsNoInternetAndItsReturnRejoinsOnce() {
        val activity = liveTutor()
        val before = joins()
        network(up = false)
        // While down, the tutor sees the no-internet notice and no join is made.
        assertTrue(activity.shows(R.string.no_internet_error))
        assertEquals(before, joins())
        network(up = true)
        // Coming back shows "connected" and adds exactly one join.
        assertTrue(activity.shows(R.string.connected))
        assertEquals(before + 1, joins())
    }

    @Test
    fun afterRejoiningTheTutorIsInTheRoomOnceAndEachChatLineShowsOnce() {
        liveTutor()
        val rohan = HMSRoomStandIn.addPeer("room501", "peer-2", "Rohan Mehta", "2", "student")
        network(up = false)
        network(up = true)
        // After the drop and the return, the room still has only the tutor and one student.
        assertEquals(2, HMSRoomStandIn.room("room501").peerList.size)
        HMSRoomStandIn.broadcast("room501", chat("Hello"), "CHAT", rohan)
        settle()
        // A chat line received after rejoining is stored once in SessionHelper, not once per join.
        assertEquals(1, SessionHelper.getInstance().getMessages().count { it.message == "Hello" })
    }

    /** The video renderer's first-frame report, made through the player's own renderer listener with its video output. */
    private fun firstFrame(player: SimpleExoPlayer) {
        // Reads SimpleExoPlayer's private fields by name through reflection; if a field is
        // missing, getDeclaredField throws NoSuchFieldException.
        fun field(name: String) = SimpleExoPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(player)
        (field("componentListener") as VideoRendererEventListener).onRenderedFirstFrame(field("videoOutput"), SystemClock.elapsedRealtime())
    }

    private fun chat(line: String) = "{\"user\":{\"name\":\"Rohan Mehta\",\"id\":2},\"message\":\"$line\"}"

    @Test
    fun aChatLineWhileTheChatIsOpenShowsNoUnreadCount() {
        val activity = liveTutor()
        val rohan = HMSRoomStandIn.addPeer("room501", "peer-2", "Rohan Mehta", "2", "student")
        activity.findViewById<View>(R.id.ivChat).performClick()
        settle()
        HMSRoomStandIn.broadcast("room501", chat("Hello"), "CHAT", rohan)
        settle()
        // With the chat panel open, a new line must not show the unread badge.
        assertFalse(activity.findViewById<View>(R.id.countBadge).isShown)
    }

    @Test
    fun aStudentBackInTheClassWatchesItAgainInTheRoomOnce() {
        val view = liveStudent().findViewById<PlayerView>(R.id.video_view)
        waitFor { view.player?.playbackState == Player.STATE_READY }
        // Reports the first frame before leaving, so the test covers a player that had already
        // rendered.
        firstFrame(view.player as SimpleExoPlayer)
        screen.pause().stop().restart().start().resume()
        // After the restart the player must again hold a media item and be READY.
        waitFor { view.player?.let { it.currentMediaItem != null && it.playbackState == Player.STATE_READY } == true }
        settle()
        // Exactly one local peer in the room means coming back did not join a second time.
        assertEquals(1, HMSRoomStandIn.room("room501").peerList.count { it is HMSLocalPeer })
    }
}
