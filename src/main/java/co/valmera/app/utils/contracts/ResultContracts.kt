package co.valmera.app.utils.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.google.gson.JsonObject

/**
 * Starts a screen and reads its OK result's extras as JSON for a web page (null when it was
 * cancelled).
 */
open class ExtrasResultContract : ActivityResultContract<Intent, JsonObject?>() {
    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): JsonObject? {
        if (resultCode != Activity.RESULT_OK) return null
        return JsonObject().apply {
            val extras = intent?.extras ?: return@apply
            for (key in extras.keySet()) {
                when (val value = extras.get(key)) {
                    is Number -> addProperty(key, value)
                    is Boolean -> addProperty(key, value)
                    null -> Unit
                    else -> addProperty(key, value.toString())
                }
            }
        }
    }
}

/** A screen opened from a web page's deep link. */
class MobileUpdateContract : ExtrasResultContract()

/** A payment screen opened from a web page. */
class PaymentUpdateContract : ExtrasResultContract()

/** The video player opened from a web page: its sampling values come back. */
class PlayerCloseContract : ExtrasResultContract()
