/*
 * Tests the YouTube player screen under Robolectric. RxJava's computation scheduler is replaced
 * with a TestScheduler, so timers move only when tick advances it one second at a time and drains
 * the main looper. launch builds the screen through YTPlayerActivity.createIntent with a fixed
 * video id and optional share data. play makes the player bridge report ready and then a playing
 * state, which starts the watch timer. Tests check the JavaScript sent to the WebView, the watch
 * time uploaded on close, and the share bar shown after three minutes. They also check dialogs
 * that stop playback when developer options, a listed app or a second display are present.
 */
package co.valmera.app.ui.tutor.resources

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.youtube.player.views.YouTubePlayerView
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class YTPlayerActivityTest : BackendTest() {

    /**
     * Clock shared by every computation-scheduler timer the screen starts; its time advances only
     * through tick.
     */
    private val clock = TestScheduler()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun tutor() {
        // Installed before signIn and launch, so every computation scheduler the screen asks for
        // is this clock; resetRx removes the hook after each test.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        signIn("tutor")
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    private fun launch(share: AppSharingData? = null): ActivityController<YTPlayerActivity> =
        Robolectric.buildActivity(YTPlayerActivity::class.java,
            YTPlayerActivity.createIntent(context, false, true, "dQw4w9WgXcQ", "1", "batch", 7, share)).setup()

    private fun playerView(activity: YTPlayerActivity) = activity.findViewById<YouTubePlayerView>(R.id.youTubePlayerView)

    private fun webView(activity: YTPlayerActivity) = playerView(activity).getChildAt(0) as WebView

    /** The player page reports it is ready and playing, and [seconds] pass. */
    private fun play(activity: YTPlayerActivity, seconds: Long) {
        // The bridge exists only when the player has been set up; the tests that block playback
        // assert that it is null.
        val bridge = playerView(activity).bridge!!
        bridge.sendReady()
        // Waits for the page to receive its first JavaScript call after ready, which is the
        // loadVideo call checked later.
        waitFor { shadowOf(webView(activity)).lastEvaluatedJavascript != null }
        bridge.sendStateChange("1")
        // The play/pause label switching to the pause text shows that state "1" was taken as
        // playing.
        waitFor { activity.findViewById<TextView>(R.id.tvPlayPause).text == activity.getString(R.string.yt_pause) }
        tick(seconds)
    }

    /**
     * Each step advances the clock one second and then idles the main looper, so callbacks posted
     * per second run between ticks; five steps produce the 5 seconds later reported.
     */
    private fun tick(seconds: Long) = repeat(seconds.toInt()) {
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun latestDialogText(): String {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        return dialog.findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun playsTheVideoAndReportsTheWatchTimeOnClose() {
        val controller = launch()
        val activity = controller.get()
        // FLAG_SECURE is already set on the window right after launch.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        play(activity, 5)
        // The video is loaded starting at 0.0 seconds.
        assertEquals("loadVideo('dQw4w9WgXcQ', 0.0)", shadowOf(webView(activity)).lastEvaluatedJavascript)

        activity.findViewById<View>(R.id.tvFullScreen).performClick()
        assertTrue(playerView(activity).isFullScreen())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        activity.findViewById<View>(R.id.tvSpeed).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // One tap on the speed control sets the playback rate to 1.25.
        assertEquals("setPlaybackRate(1.25)", shadowOf(webView(activity)).lastEvaluatedJavascript)

        // Pausing, stopping and destroying the screen sends the watch time, with the video id, the
        // source passed to createIntent and the 5 ticked seconds.
        controller.pause().stop().destroy()
        waitFor { backend.list("videoWatchTimes").isNotEmpty() }
        val record = backend.list("videoWatchTimes")[0]
        assertEquals("dQw4w9WgXcQ", record["videoId"].asString)
        assertEquals("batch", record["source"].asString)
        assertEquals(5L, record["seconds"].asLong)
    }

    @Test
    fun afterThreeMinutesTheShareCardIsSharedOnceTheStorageIsGranted() {
        // Clears FileProvider's static root cache, as the poster tests do, so the share image URI
        // resolves against this test's data dir.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        val share = AppSharingData("Learn with me at Valmera", "#222222",
            AppSharingData.TemplateData(title1 = "Class 10 Maths", orgName = "Valmera Academy"))
        val activity = launch(share).get()
        // At 180 seconds the share bar is still hidden; one more tick shows it, so the bar appears
        // only after 180 seconds of playback.
        play(activity, 180)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.whatsAppShareBar).visibility)
        tick(1)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.whatsAppShareBar).visibility)
        assertEquals("Class 10 Maths", activity.findViewById<TextView>(R.id.tvTitle1).text.toString())

        activity.findViewById<View>(R.id.llShareWhatsAppVideo).performClick()
        // Sharing asks for storage with request code 1025; the activity the tap queued is drained,
        // so the next read returns the chooser.
        assertEquals(1025, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity).nextStartedActivity
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The permission result is delivered by hand; storage is granted first, so the screen's
        // own check also sees the permission as held.
        activity.onRequestPermissionsResult(1025, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))

        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the real send intent in EXTRA_INTENT; that intent carries a PNG and
        // the share text, and the bar hides once sharing starts.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        assertEquals("Learn with me at Valmera", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.whatsAppShareBar).visibility)
    }

    @Test
    fun withDeveloperOptionsOnThePlayerDoesNotStart() {
        // With developer options on before launch, the player is never set up. A dialog appears
        // whose positive button opens the development settings and finishes the screen.
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        val activity = launch().get()
        assertNull(playerView(activity).bridge)
        assertEquals(activity.getString(R.string.label_content_dialog), latestDialogText())
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aBlockedAppFromTheServerOrASecondDisplayStopsTheVideo() {
        // Installs a package the backend's block list is expected to name; the screen stores that
        // list under blocked_packages.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.recmaster.capture" })
        val controller = launch()
        val activity = controller.get()
        waitFor { context.getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).getString("packages", null) != null }
        // Pause and resume run the check again now that the list has been stored, which brings up
        // the uninstall dialog naming the package.
        controller.pause().resume()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.please_uninstall_following_apps) + "com.recmaster.capture", latestDialogText())
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        shadowOf(context.packageManager).deletePackage("com.recmaster.capture")
        // Removing the package and clearing the stored list leaves only the second display to
        // trigger the next screen's dialog.
        context.getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).edit().clear().commit()
        ShadowDisplayManager.addDisplay("w320dp-h240dp")
        val second = launch().get()
        assertEquals(second.getString(R.string.multiple_display_not_allowed), latestDialogText())
    }

    @Test
    fun theVideoComesBackOnceTheSecondDisplayIsRemoved() {
        val controller = launch()
        val activity = controller.get()
        val display = ShadowDisplayManager.addDisplay("w320dp-h240dp")
        // Each resume checks the displays again; while the extra display exists the bridge stays
        // null, and once it is removed the player is set up again with FLAG_SECURE still on.
        controller.pause().resume()
        assertNull(playerView(activity).bridge)
        assertEquals(activity.getString(R.string.multiple_display_not_allowed), latestDialogText())
        controller.pause().resume()
        assertNull(playerView(activity).bridge)
        ShadowDisplayManager.removeDisplay(display)
        controller.pause().resume()
        assertNotNull(playerView(activity).bridge)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }
}
