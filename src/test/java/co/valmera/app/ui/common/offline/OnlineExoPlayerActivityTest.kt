/*
 * Plays course video 201 in OnlineExoPlayerActivity under Robolectric and checks what the player
 * reports to the backend and which restrictions stop it. video builds the content model and
 * applies its lambda last, so a test overrides only the fields it names. open signs in as student
 * and builds the activity from createIntent. Results are read from the player view, from dialogs,
 * and from the backend arrays videoWatch, subscriberEvents and playerErrors, with watch finding
 * the videoWatch entry for content 201.
 */
package co.valmera.app.ui.common.offline

import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.utils.dialogs.InfoDialog
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class OnlineExoPlayerActivityTest : BackendTest() {

    /** The seeded course video 201 as the course's content list gives it (hosted by the backend). */
    private fun video(configure: ContentBaseModel.() -> Unit = {}) = ContentBaseModel().apply {
        id = 201; courseId = 1; name = "Course introduction"; url = "videos/201"; host = 1; type = 1
        // Both limits start at -1; tests that need limits set them in the lambda.
        videoMaxCount = -1; videoMaxDuration = -1
        configure()
    }

    private fun open(content: ContentBaseModel): OnlineExoPlayerActivity {
        signIn("student")
        val intent = OnlineExoPlayerActivity.createIntent(ApplicationProvider.getApplicationContext(), content)
        return Robolectric.buildActivity(OnlineExoPlayerActivity::class.java, intent).setup().get()
    }

    private fun dialogMessage(): String =
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    /**
     * Null until the player has reported a watch for content 201.
     */
    private fun watch(): JsonObject? = backend.list("videoWatch").firstOrNull { it["contentId"].asInt == 201 }

    @Test
    fun playsTheHostedVideoAndReportsTheViewOnClose() {
        val player = open(video())
        waitFor { player.findViewById<PlayerView>(R.id.player_view).player?.currentMediaItem != null }
        val uri = player.findViewById<PlayerView>(R.id.player_view).player!!.currentMediaItem!!.playbackProperties!!.uri
        // The content url videos/201 is played from an HLS playlist path for 201.
        assertTrue(uri.toString(), uri.toString().endsWith("player/media/201/index.m3u8"))
        player.onBackPressed()
        assertTrue(player.isFinishing)
        // Closing must leave a videoWatch entry and a subscriber event of type 2.
        waitFor { watch() != null && backend.list("subscriberEvents").any { it["eventType"].asInt == 2 } }
    }

    @Test
    fun aSampleShowsItsFreeTimeWithoutMenusAndClosesAtItsLimit() {
        signIn("student")
        // The final assertion checks that playback reached at least 2_000 ms, the last argument
        // given here.
        val intent = OnlineExoPlayerActivity.createSamplingIntent(ApplicationProvider.getApplicationContext(), video(), 1, true, 2_000)
        val player = Robolectric.buildActivity(OnlineExoPlayerActivity::class.java, intent).setup().get()
        val left = player.findViewById<TextView>(R.id.tv_left_time)
        waitFor { left.text.isNotEmpty() }
        assertTrue(left.text.toString(), left.text.startsWith("Free preview: 0:0"))
        // A sample hides quality, speed and the seek bar.
        listOf(R.id.ll_quality, R.id.ll_speed, R.id.exo_progress).forEach { assertEquals(View.GONE, player.findViewById<View>(it).visibility) }
        // The 15-second wait allows for real playback time until the sample ends the activity.
        waitFor(15_000) { player.isFinishing }
        assertTrue(player.findViewById<PlayerView>(R.id.player_view).player!!.currentPosition >= 2_000)
    }

    @Test
    fun aViewIsCountedAfterFiveSecondsOfPlay() {
        open(video { videoMaxCount = 3 })
        // With a count limit set, a view shows up as views 1 in videoWatch, together with a
        // subscriber event of type 1.
        waitFor(15_000) { watch()?.get("views")?.asInt == 1 && backend.list("subscriberEvents").any { it["eventType"].asInt == 1 } }
    }

    @Test
    fun noWatchTimeLeftShowsTheRestrictionAndCloses() {
        // videoDurationAvailable 0 under a duration limit leaves no watch time, so an InfoDialog
        // comes up instead of playback.
        val player = open(video { videoMaxCount = 2; videoMaxDuration = 600_000; videoDurationAvailable = 0 })
        waitFor { player.supportFragmentManager.findFragmentByTag(InfoDialog.TAG) != null }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(player.isFinishing)
        waitFor { watch() != null }
    }

    @Test
    fun aBlockedAppOnTheDeviceClosesThePlayer() {
        val info = PackageInfo().apply { packageName = "com.hidden.screenrecorder" }
        // Installs a package on the Robolectric package manager before the player opens; its name
        // must appear in the alert.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager).installPackage(info)
        val player = open(video())
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("com.hidden.screenrecorder"))
        // This alert is a framework AlertDialog, unlike the AppCompat dialogs read elsewhere.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { player.isFinishing }
    }

    @Test
    fun developerOptionsOrACastScreenStopThePlayer() {
        Settings.Global.putInt(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        val restricted = open(video())
        // With developer options on, no player is attached to the view at all.
        assertNull(restricted.findViewById<PlayerView>(R.id.player_view).player)
        assertEquals(restricted.getString(R.string.label_content_dialog), dialogMessage())

        Settings.Global.putInt(restricted.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        // Turns developer options back off and enables the org's screen cast restriction before
        // open signs in again, then adds a second display.
        backend.state.getAsJsonObject("org").getAsJsonObject("organizationDetails").addProperty("restrictScreenCast", 1)
        ShadowDisplayManager.addDisplay("w480dp-h800dp")
        val cast = open(video())
        assertEquals(cast.getString(R.string.multiple_display_not_allowed), dialogMessage())
    }

    @Test
    fun aPlayerErrorIsLoggedWithTheCallersAddress() {
        val player = open(video())
        player.onPlayerError(ExoPlaybackException.createForSource(IOException("bad segment")))
        waitFor { backend.list("playerErrors").isNotEmpty() }
        val error = backend.list("playerErrors").first()
        assertEquals("127.0.0.1", error["ip_address"].asString)
        assertEquals(201, error["content_id"].asInt)
    }

    @Test
    fun aNewIntentPlaysItsSampleOnOnePlayerAndCountsWatchedTimeOnce() {
        signIn("student")
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // 5,000 ms of watch time are left under a 600,000 ms limit.
        val content = video { videoMaxDuration = 600_000; videoDurationAvailable = 5_000 }
        val controller = Robolectric.buildActivity(OnlineExoPlayerActivity::class.java, OnlineExoPlayerActivity.createIntent(context, content)).setup()
        val view = controller.get().findViewById<PlayerView>(R.id.player_view)
        waitFor { view.player?.currentMediaItem != null }
        val first = view.player!!
        // Wall time is taken just before the new intent, so the check below measures how long the
        // remaining 5,000 ms lasted.
        val sent = System.currentTimeMillis()
        controller.newIntent(OnlineExoPlayerActivity.createSamplingIntent(context, content, 1, true, 30_000))
        waitFor { view.player !== first && view.player?.currentMediaItem != null }
        // The first player must be idle and replaced by a new instance, not reused.
        assertEquals(Player.STATE_IDLE, first.playbackState)
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.tv_left_time).visibility)
        // the 5 s left take one timer 5 s (4 after the first load's tick at most), two timers half that
        waitFor { controller.get().supportFragmentManager.findFragmentByTag(InfoDialog.TAG) != null }
        // 3,500 ms rejects the 2,500 ms that two timers would take and accepts the 4,000 ms or
        // more of one timer.
        assertTrue(System.currentTimeMillis() - sent >= 3_500)
    }
}
