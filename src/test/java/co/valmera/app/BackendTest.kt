package co.valmera.app

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.utils.prefs.PrefsHelper
import co.valmera.stub.server.BackendServer
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import live.hms.video.sdk.HMSRoomStandIn
import live.hms.video.sdk.models.HMSHLSStreamingState
import live.hms.video.sdk.models.HMSHLSVariant
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Starts the backend stand-in on loopback for each test and points the app at it.
 */
abstract class BackendTest {

    lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = startStandIn()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Signs in the stand-in's first user of [role] ("tutor", "student", "parent"). */
    fun signIn(role: String): JsonObject = signIn(backend, role)

    /** Runs the main looper (its clock included) until [condition] holds, at most [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = Screens.waitFor(timeoutMs, condition)

    companion object {
        fun startStandIn(): BackendServer = BackendServer().start().also {
            System.setProperty("valmera.api.url", it.url)
        }

        fun signIn(backend: BackendServer, role: String): JsonObject {
            val user = backend.userOfRole(role)
            val prefs = PrefsHelper(ApplicationProvider.getApplicationContext())
            prefs.accessToken = backend.issueToken(user["id"].asInt)
            prefs.user = Gson().fromJson(user, UserModel::class.java)
            // a signed-in user has been through the launch, which keeps the org settings
            prefs.orgSettings = OrgSettingsResponse(Gson().fromJson(backend.state["org"], OrgSettingsResponse.OrgSettings::class.java))
            return user
        }

        /** The far side of live class [id]: its tutor has gone live (the backend's start, the tutor and the HLS stream in the room). */
        fun tutorLive(backend: BackendServer, id: Int) {
            val tutor = backend.userOfRole("tutor")
            val start = URL("${backend.url}live/session/$id/start").openConnection() as HttpURLConnection
            start.requestMethod = "POST"
            start.setRequestProperty("Authorization", backend.issueToken(tutor["id"].asInt))
            check(start.responseCode == 200) { "start: ${start.responseCode}" }
            HMSRoomStandIn.addPeer("room$id", "peer-${tutor["id"]}", tutor["name"].asString, tutor["id"].asString, "tutor")
            HMSRoomStandIn.room("room$id").hlsStreamingState =
                HMSHLSStreamingState(true, listOf(HMSHLSVariant("${HMSRoomStandIn.hlsBase}/room$id/index.m3u8", null)))
        }

        /** Leaves the device as earlier downloads would: document 203's file and video 201 in ExoPlayer's download index. */
        fun seedDownloads() {
            val app = ValmeraApplication.instance
            File(app.offlineDirectory, "203.pdf").writeText("%PDF-1.4\n")
            val url = "https://valmera.test/v/201.m3u8"
            val database = ExoDatabaseProvider(app)
            DefaultDownloadIndex(database).putDownload(Download(
                DownloadRequest.Builder(url, Uri.parse(url)).setData("201".toByteArray()).build(),
                Download.STATE_COMPLETED, 1L, 1L, 10L, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE))
            database.close()
        }
    }
}

object Screens {
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(10)
        }
    }
}
