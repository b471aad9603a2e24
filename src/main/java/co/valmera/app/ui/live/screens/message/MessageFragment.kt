/*
 * Builds the chat screen in code: a scrolling list of lines above a row with an input and a send
 * button. The list is filled from the manager's stored messages, then grows with each
 * ChatMessageEvent. A sent line shows up only through that event, once the manager confirms the
 * send. isChatAllowed turns the input on or off, and the event subscription ends in onDestroyView.
 */
package co.valmera.app.ui.live.screens.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.live.LiveSessionManager
import co.valmera.app.ui.live.events.ChatMessageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** The live chat's messages and a box to send one; students write only while chat is allowed. */
class MessageFragment : Fragment() {

    /**
     * Null once the view is destroyed, so a late addLine adds nothing.
     */
    private var list: LinearLayout? = null
    private var events: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val manager = LiveSessionManager.getInstance()
        val messages = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        list = messages
        // Stored lines are added first, because the bus only carries lines sent after subscribing.
        manager.getMessages().forEach { addLine(it) }
        val input = EditText(context).apply {
            id = R.id.et_live_message
            hint = getString(R.string.type_a_message)
        }
        val send = Button(context).apply {
            id = R.id.btn_send_live_message
            text = getString(R.string.send)
            setOnClickListener {
                // Trimmed text that is empty is not sent. The box is cleared before the send is
                // confirmed.
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) {
                    // The name may be null; addLine then shows the user id instead.
                    manager.sendMessage(text, (activity as? BaseActivity)?.getDataManager()?.getUserName())
                    input.setText("")
                }
            }
        }
        // A tutor can always write: allowed false with isTutor true still turns the input on.
        manager.isChatAllowed.observe(viewLifecycleOwner) { allowed ->
            val canWrite = allowed == true || (activity as? BaseActivity)?.getDataManager()?.isTutor == true
            input.isEnabled = canWrite
            send.isEnabled = canWrite
        }
        // Events are moved to the main thread before views are touched, since the bus posts on the
        // sender's thread.
        events = manager.getEventBus().toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (it is ChatMessageEvent) addLine(it.message) }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 gives the scroll view all the height the input row leaves.
            addView(ScrollView(context).apply { addView(messages) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(context).apply {
                addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(send)
            })
        }
    }

    private fun addLine(line: LiveSessionManager.ChatMessage) {
        // Uses the name, or else the user id: a null name with user id "42" and "hi" shows "42:
        // hi".
        list?.addView(TextView(requireContext()).apply { text = "${line.name ?: line.userId}: ${line.message}" })
    }

    override fun onDestroyView() {
        // Ending the subscription keeps new lines from being added to a view that is gone.
        events?.dispose()
        list = null
        super.onDestroyView()
    }

    companion object {
        /** [args] holds "userId" and "channelName". */
        fun getInstance(args: Bundle) = MessageFragment().apply { arguments = args }
    }
}
