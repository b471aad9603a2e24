package co.valmera.app.ui.credits.warning

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import co.valmera.app.data.model.liveClasses.CreditsExhaustedMessage

/** Shows a credits warning in its text view, in the warning's colour when it names one. */
object CreditsWarningBinder {
    @JvmStatic
    fun bind(textView: TextView, message: CreditsExhaustedMessage, context: Context) {
        textView.text = message.message
        textView.visibility = if (message.message.isNullOrEmpty()) View.GONE else View.VISIBLE
        message.textColor?.let {
            try {
                textView.setTextColor(Color.parseColor(it))
            } catch (e: IllegalArgumentException) {
                // not a colour: the text keeps the layout's colour
            }
        }
    }
}
