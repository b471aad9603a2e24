/*
 * Follows an install referrer broadcast through to the backend. The receiver must start
 * UtmUpdateService with ACTION_SAVE_UTM, and the test then runs that service itself, because
 * Robolectric only records started services.
 */
package co.valmera.app.ui.common.splash

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtmReceiverTest : BackendTest() {

    @Test
    fun anInstallReferrerBroadcastLeavesTheReferrerOnTheBackend() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("referrer", "utm_source=google&utm_campaign=spring"))
        // Idling the main looper delivers the broadcast before the started service is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(UtmUpdateService.ACTION_SAVE_UTM, started.action)
        Robolectric.buildService(UtmUpdateService::class.java, started).create().startCommand(0, 1)
        waitFor { backend.list("utm").isNotEmpty() }
        // single() also fails if the referrer was stored more than once.
        assertEquals("utm_source=google&utm_campaign=spring", backend.list("utm").single()["referrer"].asString)
    }
}
