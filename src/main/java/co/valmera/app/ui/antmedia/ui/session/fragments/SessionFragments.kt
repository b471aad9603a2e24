/*
 * Builds the live session's side panels as plain vertical lists of text lines and buttons.
 * SessionPanelFragment creates the list and calls fill each time the view is created. Each
 * subclass fills it from its arguments, from the shared SessionHelper state or from the hosting
 * LiveSessionActivity. The factory objects create each panel with its arguments already set, and
 * RoomFragment redraws itself by clearing the list and filling it again.
 */
package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.helpers.SessionHelper
import co.valmera.app.ui.antmedia.ui.session.hms.HmsSdkHolder

/** A side panel of the live session that lists lines of text (controls, chat, participants). */
open class SessionPanelFragment : Fragment() {
    protected var list: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        list = view
        // Fill runs inside onCreateView, so the arguments and host activity are available, but the
        // lines are a snapshot: later messages or participants appear only after a redraw.
        fill()
        return view
    }

    protected fun line(text: String) = list?.addView(TextView(requireContext()).apply { this.text = text })

    protected fun button(text: Int, onClick: () -> Unit) = list?.addView(Button(requireContext()).apply {
        setText(text)
        setOnClickListener { onClick() }
    })

    open fun fill() {}
}

/** The tutor's controls panel. */
class ControlsFragment : SessionPanelFragment() {
    override fun fill() {
        line(getString(R.string.room))
    }
}

/** The overlay panel over the video. */
class OverlayFragment : SessionPanelFragment()

/** The chat panel: the session's messages, or a notice while chat is off. */
class ChatFragment : SessionPanelFragment() {
    override fun fill() {
        val args = requireArguments()
        // Needs arguments, as ChatFragmentFactory sets them. The notice replaces the chat only
        // when chat is hidden and the viewer is not the tutor; a tutor always sees the messages.
        if (!args.getBoolean("isChatVisible") && !args.getBoolean("isTutor")) {
            line(getString(R.string.chat_disabled)); return
        }
        SessionHelper.getInstance().getMessages().forEach { line("${it.name}: ${it.message}") }
    }
}

/**
 * The room panel (tag "11"). Tab 0 is the chat: its messages, where the tutor turns chat off or on.
 * Tab 1 is who is in the room; a raised hand is accepted or declined there.
 */
class RoomFragment : SessionPanelFragment() {
    override fun fill() {
        // With no arguments the participants tab is shown; arguments without selectedTab read as
        // 0, which is the chat tab.
        if (arguments?.getInt("selectedTab") == 0) return chat()
        SessionHelper.getInstance().getParticipants().forEach {
            // A participant whose hand-raise status is HR_REQ gets a hand mark plus accept and
            // decline buttons, which reach the host only when it is a LiveSessionActivity.
            val raised = it.studentMetaData?.handraiseStatus == "HR_REQ"
            line(it.name.orEmpty() + if (raised) " ✋" else "")
            if (raised) {
                button(R.string.accept) { (activity as? LiveSessionActivity)?.answerHandRaise(it, true) }
                button(R.string.decline) { (activity as? LiveSessionActivity)?.answerHandRaise(it, false) }
            }
        }
    }

    private fun chat() {
        SessionHelper.getInstance().getMessages().forEach { line("${it.name}: ${it.message}") }
        val session = activity as? LiveSessionActivity
        // A viewer who is not the tutor, or a host that is not a LiveSessionActivity, sees only
        // the notice driven by SessionHelper's flag.
        if (session?.isTutor != true) {
            if (SessionHelper.getInstance().getChatDisabled().get()) line(getString(R.string.chat_disabled))
            return
        }
        val disabled = HmsSdkHolder.isChatDisabled()
        // The tutor's label comes from HmsSdkHolder's state; a tap flips that state and redraws,
        // so the label follows it.
        button(if (disabled) R.string.turn_chat_on else R.string.turn_chat_off) { session.setChatDisabled(!disabled); refreshParticipants() }
    }

    fun refreshParticipants() {
        // Returns early when the view does not exist yet; otherwise it clears the list before fill
        // so that lines are not doubled.
        list?.removeAllViews() ?: return
        fill()
    }
}

/** A shared whiteboard or image, shown from its address. */
class WhiteboardFragment : SessionPanelFragment() {
    override fun fill() {
        line(arguments?.getString("url") ?: getString(R.string.room))
    }

    companion object {
        /**
         * The address travels in the arguments, so it survives the fragment being recreated; a
         * null address falls back to the room text.
         */
        fun newInstance(url: String?) = WhiteboardFragment().apply { arguments = Bundle().apply { putString("url", url) } }
    }
}

object ControlsFragmentFactory {
    fun create(): Fragment = ControlsFragment()
}

object OverlayFragmentFactory {
    fun create(): Fragment = OverlayFragment()
}

object ChatFragmentFactory {
    fun create(isMuted: Boolean, isVideoEnabled: Boolean, isChatVisible: Boolean, onlyAnnouncements: Boolean, tutorAbsent: Boolean, isTutor: Boolean): Fragment =
        ChatFragment().apply {
            arguments = Bundle().apply {
                putBoolean("isMuted", isMuted); putBoolean("isVideoEnabled", isVideoEnabled)
                putBoolean("isChatVisible", isChatVisible); putBoolean("onlyAnnouncements", onlyAnnouncements)
                putBoolean("tutorAbsent", tutorAbsent); putBoolean("isTutor", isTutor)
            }
        }
}

object ParticipantFragmentFactory {
    fun create(selectedTab: Int, layoutMode: Int): Fragment =
        RoomFragment().apply { arguments = Bundle().apply { putInt("selectedTab", selectedTab); putInt("layoutMode", layoutMode) } }
}
