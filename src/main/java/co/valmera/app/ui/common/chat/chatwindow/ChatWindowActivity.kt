package co.valmera.app.ui.common.chat.chatwindow

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.ImageLoader

/**
 * The chat with one user ("Participant_Parcel"): it shows whom the chat is with.
 */
class ChatWindowActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_window)
        val participant = intent.getParcelableExtra<DbParticipant>("Participant_Parcel")
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = participant?.name
        findViewById<TextView>(R.id.tv_chat_with).text = participant?.name
        ImageLoader.loadProfileImage(findViewById<ImageView>(R.id.iv_chat_with), participant?.imageUrl, participant?.name)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
