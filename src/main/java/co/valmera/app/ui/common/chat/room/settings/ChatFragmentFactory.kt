/*
 * Builds the live chat's settings page and shows it. The factory packs the chat-allowed flag, the
 * tutor flag, the channel name and the live flag into the fragment's arguments, and the fragment
 * reads the first two back to draw a single switch. Flipping the switch writes straight to the
 * live session manager's chat-allowed value, so the page keeps no state of its own.
 */
package co.valmera.app.ui.common.chat.room.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.live.LiveSessionManager

/** The live chat's settings page: whether students may write. */
object ChatFragmentFactory {
    fun newInstance(isChatAllowed: Boolean, isTutor: Boolean, chatSettings: LiveSessionManager.ChatSettings, isLive: Boolean): Fragment =
        ChatSettingsFragment().apply {
            arguments = Bundle().apply {
                putBoolean("isChatAllowed", isChatAllowed)
                putBoolean("isTutor", isTutor)
                putString("channelName", chatSettings.channelName)
                putBoolean("isLive", isLive)
            }
        }
}

class ChatSettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        SwitchCompat(requireContext()).apply {
            id = R.id.switch_allow_chat
            text = getString(R.string.allow_students_to_chat)
            isChecked = requireArguments().getBoolean("isChatAllowed")
            // Only a tutor gets an enabled switch; anyone else sees the current setting but cannot
            // change it.
            isEnabled = requireArguments().getBoolean("isTutor")
            // Each flip goes to the live session singleton at once, with no confirm step.
            setOnCheckedChangeListener { _, checked -> LiveSessionManager.getInstance().isChatAllowed.value = checked }
        }
}
