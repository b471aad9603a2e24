package co.valmera.app.ui.live

import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.live.ui.message.MessageActivity
import kotlinx.android.synthetic.main.activity_go_live.*

/**
 * The Agora live class: the Agora video SDK is not in this build, so the
 * screen shows the class and the channel the server gave it. It joins the class's chat with the
 * messaging token, and its chat button opens the chat panel.
 */
class GoLiveActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_live)
        val userId = intent.extras?.get("EXTRA_USER_ID") as? Int ?: 0
        val channelName = intent.getStringExtra("EXTRA_CHANNEL_NAME")
        val rtmToken = intent.getStringExtra("EXTRA_RTM_TOKEN")
        title = intent.getStringExtra("EXTRA_TITLE")
        tv_go_live_title.text = intent.getStringExtra("EXTRA_TITLE")
        tv_go_live_details.text = getString(
            R.string.go_live_channel_details,
            intent.getStringExtra("EXTRA_NAME").orEmpty(),
            channelName.orEmpty(),
            (intent.extras?.get("EXTRA_DURATION") as? Long ?: 0L) / 60
        )
        channelName?.let { LiveSessionManager.getInstance().login(rtmToken, userId, it, false) }
        btn_go_live_chat.setOnClickListener {
            startActivity(Intent(this, MessageActivity::class.java)
                .putExtra("orientationMode", intent.extras?.get("EXTRA_ORIENTATION_MODE") as? Int ?: 0)
                .putExtra("userId", userId)
                .putExtra("targetName", channelName)
                .putExtra("rtmToken", rtmToken)
                .putExtra("isTutor", intent.getBooleanExtra("EXTRA_IS_TUTOR", false)))
        }
    }
}
