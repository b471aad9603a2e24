/*
 * Lists the live session's members as plain text rows in a vertical layout built in code. The rows
 * are filled once when the view is created. They are rebuilt on the main thread whenever the
 * session's event bus emits a participant-count event. onDestroyView drops both the subscription
 * and the layout, so a later rebuild finds no layout and does nothing.
 */
package co.valmera.app.ui.live.screens.participants

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.live.LiveSessionManager
import co.valmera.app.ui.live.events.ParticipantCountEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** The members of the live chat's channel, refreshed as they come and go. */
class ParticipantsFragments : Fragment() {

    private var list: LinearLayout? = null
    private var events: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // Filled before subscribing, so the list shows the current members without waiting for an
        // event.
        fill()
        events = LiveSessionManager.getInstance().getEventBus().toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (it is ParticipantCountEvent) fill() }
        return list!!
    }

    private fun fill() {
        val list = list ?: return
        val manager = LiveSessionManager.getInstance()
        list.removeAllViews()
        manager.getMembers().forEach { member ->
            list.addView(TextView(requireContext()).apply {
                // Members are compared with the user id as a string, so the signed-in user's own
                // row reads as the localized "you".
                text = if (member == manager.getUserId().toString()) getString(R.string.you) else member
            })
        }
    }

    override fun onDestroyView() {
        events?.dispose()
        list = null
        super.onDestroyView()
    }

    companion object {
        fun getInstance(args: Bundle) = ParticipantsFragments().apply { arguments = args }
    }
}
