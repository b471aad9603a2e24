/*
 * Drives the app without a device from system properties: it starts the backend, optionally signs
 * in, grants every permission the manifest asks for, and optionally seeds downloads or puts a
 * tutor live. It then builds the requested activity and follows the screens it starts, for at most
 * six screens. describe and texts append each screen's visible text, still-showing dialogs and
 * latest toast to the shared report buffer, and save renders the last screen to target/screen.png.
 * The report goes to target/screen.txt and to stdout, and the backend is stopped in finally even
 * when a step throws.
 */
package co.valmera.app

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.stub.server.BackendServer
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/**
 * The start command's host (README, run.sh): Robolectric stands in for Android. It starts the
 * backend stand-in, signs in as asked, starts a screen (the launcher by default) with the given
 * extras, follows the screens it opens and prints what each shows; the last is saved as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    /**
     * Filled by describe, save and the close step in run, then written to the file and printed
     * once at the end of run.
     */
    private val report = StringBuilder()

    @Test
    fun run() {
        // Started before the try, so finally only ever stops a server that actually started.
        val backend: BackendServer = BackendTest.startStandIn()
        try {
            // An unset or blank launch.as skips sign-in entirely.
            System.getProperty("launch.as")?.takeIf { it.isNotBlank() }?.let { BackendTest.signIn(backend, it) }
            // the user allows what the app asks for (camera, microphone, storage)
            val app = RuntimeEnvironment.getApplication()
            // requestedPermissions is null when the manifest requests nothing, and then no grant
            // is made.
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.let { shadowOf(app).grantPermissions(*it) }
            if (System.getProperty("launch.downloaded") == "true") BackendTest.seedDownloads()
            // launch.live must parse as an Int; a bad value throws here, and finally still stops
            // the backend.
            System.getProperty("launch.live")?.takeIf { it.isNotBlank() }?.let { BackendTest.tutorLive(backend, it.toInt()) }
            var name = System.getProperty("launch.activity")?.takeIf { it.isNotBlank() } ?: "co.valmera.app.ui.common.splash.KSplashActivity"
            // A dotted name is used as given; a bare simple name such as "KSplashActivity" is
            // looked up in the manifest.
            if (!name.contains('.')) name = findActivity(name)
            // Only className is read back later, through Class.forName, to build each screen.
            var intent = Intent().setComponent(ComponentName("com.example.academy", name))
            (System.getProperty("launch.extras") ?: "").split(';').filter { it.contains('=') }.forEach { putExtra(intent, it) }
            var activity: Activity? = null
            var controller: org.robolectric.android.controller.ActivityController<out Activity>? = null
            // Each pass builds one screen from the current intent; the next intent comes from what
            // that screen started.
            for (hop in 0 until 6) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<out Activity>
                controller = Robolectric.buildActivity(cls, intent).setup()
                activity = controller.get()
                // The wait allows up to 4000 ms for the screen to start another one; runCatching
                // swallows the timeout, so a screen that stays put is still described.
                runCatching { Screens.waitFor(4_000) { shadowOf(activity).peekNextStartedActivity() != null } }
                describe(activity)
                // nextStartedActivity consumes the intent, which is why the check above uses peek.
                val next = shadowOf(activity).nextStartedActivity ?: break
                // An intent with no component cannot be built here, so its action and data are
                // logged and the walk ends.
                if (next.component == null) { report.append("-> hands to Android: ${next.action} ${next.dataString ?: ""}\n"); break }
                intent = next
            }
            // Each hop overwrites activity, so only the last screen reached is rendered.
            activity?.let { save(it.window.decorView) }
            // --close: the user leaves the last screen; what it tells the backend on the way out is shown
            if (System.getProperty("launch.close") == "true" && controller != null) {
                // Remembering the log size lets only the entries caused by closing be reported
                // below.
                val before = backend.log.size
                controller.pause().stop().destroy()
                runCatching { Screens.waitFor(4_000) { backend.log.size > before } }
                report.append("-- closed ${activity?.javaClass?.name}\n")
                backend.log.drop(before).forEach { report.append("   [backend] $it\n") }
            }
            File("target/screen.txt").writeText(report.toString())
            print(report)
            println("backend log:\n" + backend.log.joinToString("\n"))
        } finally {
            backend.stop()
        }
    }

    /**
     * Scans the manifest text for the first android:name ending in "." plus simple. For example,
     * "LoginActivity" matches "a.b.LoginActivity" but not "a.b.SocialLoginActivity", because a dot
     * must come before the name and a quote after it.
     */
    private fun findActivity(simple: String): String {
        val manifest = File("src/main/AndroidManifest.xml").readText()
        return Regex("android:name=\"([\\w.]+\\.$simple)\"").find(manifest)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("no activity $simple in the manifest")
    }

    private fun putExtra(intent: Intent, pair: String) {
        // With limit = 2 only the first '=' splits, so a value such as "a=b" stays intact.
        val (key, value) = pair.split('=', limit = 2)
        when {
            // A type suffix on the key picks the extra's type, for example "count:int=3" puts the
            // Int 3 under "count"; keys with no suffix become Strings.
            key.endsWith(":int") -> intent.putExtra(key.removeSuffix(":int"), value.toInt())
            key.endsWith(":long") -> intent.putExtra(key.removeSuffix(":long"), value.toLong())
            key.endsWith(":bool") -> intent.putExtra(key.removeSuffix(":bool"), value.toBoolean())
            // key:json:<class>={...}: a Parcelable or Serializable extra, read from its JSON
            key.contains(":json:") -> key.split(":json:").let { (name, cls) ->
                when (val model = com.google.gson.Gson().fromJson(value, Class.forName(cls))) {
                    is android.os.Parcelable -> intent.putExtra(name, model)
                    else -> intent.putExtra(name, model as java.io.Serializable)
                }
            }
            else -> intent.putExtra(key, value)
        }
    }

    /**
     * Header line first, then the indented texts, showing dialogs and the latest toast for this
     * screen.
     */
    private fun describe(activity: Activity) {
        report.append("== ${activity.javaClass.name}  title: ${activity.title}\n")
        texts(activity.window.decorView).forEach { report.append("   $it\n") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d: Dialog ->
            report.append("   [dialog] " + texts(d.window!!.decorView).joinToString(" | ") + "\n")
        }
        ShadowToast.getTextOfLatestToast()?.let { report.append("   [toast] $it\n") }
    }

    /**
     * Depth-first walk that drops every non-VISIBLE view together with its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        // PlayerView is itself a ViewGroup, so this case must come before the ViewGroup case to
        // report the player instead of walking into its children.
        view is PlayerView -> listOfNotNull(view.player?.let { "[player] ${if (it.isPlaying) "playing" else "state ${it.playbackState}"} ${it.currentMediaItem?.playbackProperties?.uri}" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(view: View) {
        // A decor view that was never laid out has width 0, so it is measured and laid out at
        // exactly 720 by 1280 before drawing.
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 720, 1280)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        report.append("saved target/screen.png\n")
    }
}
