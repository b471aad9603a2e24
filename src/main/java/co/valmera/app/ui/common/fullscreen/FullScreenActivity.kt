/*
 * Shows a full-screen background image described by a deeplink passed as JSON in PARAM_DEEP_LINK
 * and, when that deeplink names a target screen, opens that screen when the image is tapped.
 * onCreate parses the extra with Gson and hands the model to bindDeeplink. bindDeeplink loads the
 * image and turns a comma-separated value into a second DeeplinkModel that the click listener
 * later resolves through DeeplinkHelper. A missing or unparsable extra closes the screen through
 * onBackPressed.
 */
package co.valmera.app.ui.common.fullscreen

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.utils.DeeplinkHelper
import co.valmera.app.utils.ImageLoader
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_full_screen.*

class FullScreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen)
        // Any exception from Gson or from binding the model closes the screen instead of leaving
        // an empty page.
        if(intent.hasExtra(PARAM_DEEP_LINK)){
            try {
                bindDeeplink(Gson().fromJson(intent.getStringExtra(PARAM_DEEP_LINK),DeeplinkModel::class.java))
            }catch (e:Exception){
                onBackPressed()
            }
        }else onBackPressed()
    }

    private fun bindDeeplink(deeplinkModel: DeeplinkModel) {
        // paramOne is passed to ImageLoader.load together with the splash background drawable.
        // This happens before the paramTwo checks, so the image shows even when nothing is
        // tappable.
        ImageLoader.load(iv_fs_background, deeplinkModel.paramOne, R.drawable.splash_background)
        if(TextUtils.isEmpty(deeplinkModel.paramTwo)) return
        val screenModel=DeeplinkModel()
        // paramTwo packs up to three fields as "screen,paramOne,paramTwo". For example, "A,5,7"
        // gives screen "A", paramOne "5" and paramTwo "7", while "A" alone sets only screen.
        val split=deeplinkModel.paramTwo?.split(",")
        if(split==null)
            return
        when(split.size){
            3->{
                screenModel.screen=split[0]
                screenModel.paramOne=split[1]
                screenModel.paramTwo=split[2]
            }
            2->{
                screenModel.screen=split[0]
                screenModel.paramOne=split[1]
            }
            1->{
                screenModel.screen=split[0]
            }
            else->
                return
        }
        iv_fs_background.setOnClickListener {
            // An empty first part, as in ",5", still attaches the listener, but tapping then does
            // nothing.
            if (TextUtils.isEmpty(screenModel.screen))
                return@setOnClickListener
            val redirectIntent = DeeplinkHelper.getDeeplinkIntent(this@FullScreenActivity, screenModel)
            startActivity(redirectIntent)
        }
    }


    override fun onBackPressed() {
        // When this is the only activity in the task, the login landing screen is started first,
        // so leaving does not close the app with nothing behind it.
        if (isTaskRoot)
            startActivity(Intent(this, LoginLandingActivity::class.java))
        super.onBackPressed()
    }

    companion object {
        const val PARAM_DEEP_LINK = "PARAM_DEEP_LINK"
    }
}
