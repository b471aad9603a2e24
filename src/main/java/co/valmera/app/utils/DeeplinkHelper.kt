package co.valmera.app.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.ui.common.splash.KSplashActivity

/**
 * Opens the screen that a deep link names. Screens are named by class, so a link works as soon as
 * its screen is in the app; a screen the app does not know opens nothing.
 *
 * COURSE_DETAILS (paramOne course id, paramTwo its name), UTIL_WEBVIEW (paramOne the page, shown
 * in the store web view), UTIL_PAYMENTS_V2 (the payment checkout: paramOne amount, paramTwo
 * order id).
 */
object DeeplinkHelper {

    private const val APP = "co.valmera.app"

    /** The Intent for a deep link, or null for a screen the app does not know. */
    @JvmStatic
    @JvmOverloads
    fun buildIntent(context: Context, deeplink: DeeplinkModel?, userType: Int? = null): Intent? {
        val model = deeplink ?: return null
        val intent = when (model.screen) {
            "COURSE_DETAILS" -> screen(context, "$APP.ui.common.videostore.coursedetail.CourseDetailActivity")
                .putExtra("PARAM_COURSE_ID", model.paramOne?.toIntOrNull() ?: -1)
                .putExtra("PARAM_COURSE_NAME", model.paramTwo)
            "UTIL_WEBVIEW" -> model.paramOne?.takeIf { it.isNotBlank() }?.let {
                screen(context, "$APP.ui.common.videostore.webview.StoreWebViewActivity").putExtra("PARAM_URL", it)
            }
            "UTIL_PAYMENTS_V2" -> screen(context, "$APP.ui.common.utils.CommonOnlinePayActivity")
                .putExtra("PARAM_AMOUNT", model.paramOne?.toLongOrNull() ?: 0L)
                .putExtra("PARAM_ID", model.paramTwo)
                .putExtra("PARAM_ID_LABEL", "orderId")
            else -> null
        } ?: return null
        userType?.let { intent.putExtra("PARAM_USER_TYPE", it) }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    /** Opens the deep link's screen; nothing happens for a screen the app does not know. */
    @JvmStatic
    @JvmOverloads
    fun openDeeplink(context: Context, deeplink: DeeplinkModel?, userType: Int? = null) {
        val intent = buildIntent(context, deeplink, userType) ?: return
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.logException(e)
        }
    }

    /** Opens the deep link that a category of [type] leads to; the type does not change where a link goes. */
    @JvmStatic
    fun route(context: Context, deeplink: DeeplinkModel?, type: Int?) = openDeeplink(context, deeplink)

    /** The screen's Intent; an unknown link's opens the app's start (as DeeplinkRouter's). */
    @JvmStatic
    fun getDeeplinkIntent(context: Context, model: DeeplinkModel): Intent = DeeplinkRouter.getDeeplinkIntent(context, model)

    /** The forms that the store's screens call: navigate opens the link; an unknown link's intent opens the app's start. */
    object DeeplinkRouter {
        @JvmStatic
        fun navigate(context: Context, model: DeeplinkModel, userType: Int) = openDeeplink(context, model, userType)

        @JvmStatic
        fun route(context: Context, model: DeeplinkModel, userType: Int) = openDeeplink(context, model, userType)

        @JvmStatic
        fun getDeeplinkIntent(context: Context, model: DeeplinkModel): Intent =
            buildIntent(context, model) ?: Intent(context, KSplashActivity::class.java)

        /** Plays [helpVideo] in the store web view. */
        @JvmStatic
        fun playHelpVideo(activity: Activity, helpVideo: HelpVideoData) =
            openDeeplink(activity, DeeplinkModel().apply { screen = "UTIL_WEBVIEW"; paramOne = helpVideo.videoUrl })
    }

    private fun screen(context: Context, className: String) = Intent().setClassName(context.packageName, className)
}
