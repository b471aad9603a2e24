package co.valmera.app.ui.common.videostore

import android.app.Activity
import android.content.Intent
import co.valmera.app.Screens
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the billing stand-in on the intent that a screen started; its result code and data. */
fun checkout(intent: Intent, pay: Boolean): Pair<Int, Intent?> {
    if (pay) CommonOnlinePayActivity.payNextCheckout()
    val activity = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, intent).setup().get()
    Screens.waitFor { activity.isFinishing }
    return shadowOf(activity).resultCode to shadowOf(activity).resultIntent
}

fun <T : Activity> T.deliver(request: Intent, result: Pair<Int, Intent?>) =
    shadowOf(this).receiveResult(request, result.first, result.second)
