/*
 * Shows a profile image from the intent, calling the loader only when USER_PROFILE_IMAGE is
 * present and non-empty. USER_NAME is passed along and may be null. Otherwise the layout stays as
 * inflated.
 */
package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.utils.ImageLoader
import kotlinx.android.synthetic.main.activity_profile_picture_viewing.*

class ProfilePictureViewingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_picture_viewing)


        if (intent.hasExtra("USER_PROFILE_IMAGE") && !TextUtils.isEmpty(intent.getStringExtra("USER_PROFILE_IMAGE"))) {

            val imageUrl = intent.getStringExtra("USER_PROFILE_IMAGE")
            val userName = intent.getStringExtra("USER_NAME")

            ImageLoader.loadProfileImage(civUserImage, imageUrl, userName)
        }
    }

    companion object
}
