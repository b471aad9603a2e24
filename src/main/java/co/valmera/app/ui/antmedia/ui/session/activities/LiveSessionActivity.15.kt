package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.adapters.PollAdapter
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ViewUtils
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import f.i.a.c.p_2
import f.j.b_2
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener,
    MediaSourceFactory, HMSUpdateListener,
    b_2
{

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var binding: LiveSessionBinding?  = null

    private var createdPollData : CreatedPollData?=null
    private var isPollActive : Boolean = false
    private  var pollAdapter: PollAdapter ?=null
    // screen share setting variables


    private var mediaProjectionManager: MediaProjectionManager? = null
    private var isScreenSharing = false

    private var isCameraSwitched = false
    private var isMuted = false
    private var isVideoMuted = false
    private var isImageShareRequested = false
    private var imageUri: Uri? = null
    private var isFirstLoad = false
    // -1 means no session id has been set.
    private var liveSessionId = -1
    private var bottomLayout : LinearLayout?=null
    private var canExitActivity : Boolean = false
    private var isBackgrounded: Boolean = false

    private var isHandRaised = false
    private var isExitBlocked = false
    private var endTime : Long = 0
    private var delayMillis :Long = 7000

    private var currentPage: Int = 1
    private var batchName = ""

    // Marks only the option with a matching index as selected and submits it when poll data
    // exists; otherwise shows a toast.
    fun selectPollOption(data : OptionData){
        if (!isPollActive){
            pollAdapter?.currentList?.forEach {

                it.isSelected = it.index == data.index
            }

            pollAdapter?.notifyDataSetChanged()
            createdPollData?.also {
                submitPollAnswer(it,data)
            }

        }else{
            showToast(R.string.time_over_poll)
        }
    }

    fun showMicControls(){
        // Posted with zero delay. Mic controls are shown only when the mic is neither blocked nor
        // disabled; every other state falls through to the call at the end.
        runDelayed({
            if(!mLiveSessionViewModel.isMicBlocked()) {
                if (mLiveSessionViewModel.isMicEnabled()) {
                    binding?.controls?.ivMic?.let {
                        ViewUtils.show(it)
                    }
                    binding?.controls?.tvMic?.let {
                        ViewUtils.show(it)
                    }
                    binding?.controls?.ivMic?.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_microphone,
                            theme
                        )
                    )

                    binding?.controls?.tvMic?.text = resources.getText(R.string.mute)
                    binding?.controls?.ivMic?.isClickable = true
                    return@runDelayed
                }
            }
            binding?.controls?.z()

        }, 0)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when(requestCode){
            // Image picked for sharing in the session
            12322 -> {
                if (resultCode == RESULT_OK) {
                    val url = intent?.data
                    // Some sources return no data Uri, so the Uri kept in imageUri is shared
                    // instead.
                    if (url == null) {
                        showFragment(imageUri.toString())
                    } else {
                        showFragment(url.toString())
                    }
                } else {
                    // Cancelling puts FLAG_SECURE back and clears the pending share request.
                    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                    isImageShareRequested = false
                }
                isCameraSwitched = false
            }
            // Screen capture permission result
            12321 -> {
                // Runs for both the granted and the denied result.
                setVideoStatus(false, true)
                when(resultCode){
                    RESULT_OK -> {
                        isCameraSwitched = false
                        // The 200 ms delay defers the icon swap; the flag check keeps a repeat
                        // callback from applying it twice.
                        runDelayed({
                            if (!isScreenSharing) {
                                isScreenSharing = true


                                binding?.controls?.ivScreenShare?.setImageDrawable(
                                    ResourcesCompat.getDrawable(
                                        resources,
                                        R.drawable.screen_sharing_stop,
                                        theme
                                    )
                                )

                            }
                        },200)
                    }
                    RESULT_CANCELED -> {
                        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                        showGenericToast(getString(R.string.share_screen_permission_denied), Toast.LENGTH_LONG)
                        isCameraSwitched = false
                        isScreenSharing = true
                        onBackPressed()
                    }

                }


            }

        }


    }

    override fun onBackPressed()
    {


        // With exactly one back stack entry, Back pops that entry and keeps the activity open.
        val count: Int = supportFragmentManager.o0()

        if (count == 1) {
            // The container is hidden 300 ms later rather than at once.
            runDelayed({
                binding?.fragmentContainer?.setVisibility(View.GONE)
            }, 300)
            val f = supportFragmentManager.k0(p_2::class.java.name)


            // Screen share state is restored only when the top fragment carries this tag, and only
            // if no hand is raised.
            if (f?.getTag() == p_2::class.java.name) {
                    if(!isHandRaised){
                        handleScreenShareState(true)
                    }

                // The icon is reset only when the view model reports no active screen share.
                if(mLiveSessionViewModel.isScreenShareActive().not()) {
                    binding?.controls?.ivScreenShare?.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.screen_sharing,
                            theme
                        )
                    )
                }
            }
        super.getSupportFragmentManager().b1(null, 1)
            if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
                hideKeyboard()
            }
            // Returns without calling super, so this path never closes the activity.
            return
        } else if (isExitBlocked || (canExitActivity.not())) {
            showExitDialog()
            return
        }
        super.onBackPressed()
    }


}
