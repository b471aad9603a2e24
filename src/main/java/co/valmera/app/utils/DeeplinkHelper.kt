package co.valmera.app.utils

import android.content.Context
import android.content.Intent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity

/**
 * Opens the screen that a deep link names; a screen that the app does not know opens the app's
 * start.
 */
object DeeplinkHelper {

    object DeeplinkRouter {
        fun navigate(context: Context, model: DeeplinkModel, userType: Int) {
            context.startActivity(getDeeplinkIntent(context, model))
        }

        fun getDeeplinkIntent(context: Context, model: DeeplinkModel): Intent = when (model.screen) {
            "COURSE_DETAILS" -> Intent(context, CourseDetailActivity::class.java)
                .putExtra("PARAM_COURSE_ID", model.paramOne?.toIntOrNull() ?: -1)
            else -> Intent(context, KSplashActivity::class.java)
        }
    }
}
