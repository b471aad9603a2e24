package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import co.valmera.app.core.shared.data.remote.errors.HmsErrorCode
import co.valmera.app.core.shared.ui.live.session.hms.sdk.HmsSdkHolder
import co.valmera.app.core.shared.ui.live.session.hms.viewmodel.LiveSessionViewModel
import co.valmera.app.core.shared.utils.Logger
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import f.j.b_2
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, b_2 {

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isCameraOn = false
    private var selectedOption: OptionData? = null
    private lateinit var simpleExoplayer: SimpleExoPlayer
    private var streamType = "HLS"

    companion object {
        private const val PARAM_IS_EXISTING_SESSION = "PARAM_IS_EXISTING_SESSION"
        private const val PARAM_IS_TUTOR = "PARAM_IS_TUTOR"
        private const val PARAM_IS_DEEPLINK = "PARAM_IS_DEEPLINK"
        private const val LIVE_SESSION_ID = "LIVE_SESSION_ID"
        private const val PARAM_WHO_CALLED_ME = "PARAM_WHO_CALLED_ME"
        const val PARAM_IS_TRIAL_CLASS = "PARAM_IS_TRIAL_CLASS"
        const val PARAM_IS_AGORA = "PARAM_IS_AGORA"

        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isDeeplink: Boolean,
            isExistingSession: String?,
            whoCalledMe: String,
            isTrialClass: Boolean?,
            isAgora: Int?,
        ): Intent = Intent(context, LiveSessionActivity::class.java).apply {
            putExtra(PARAM_IS_TUTOR, isTutor)
            putExtra(LIVE_SESSION_ID, sessionID)
            putExtra(PARAM_IS_DEEPLINK, isDeeplink)
            putExtra(PARAM_IS_EXISTING_SESSION, isExistingSession)
            putExtra(PARAM_WHO_CALLED_ME, whoCalledMe)
            // Nullable values are stored as null extras, so readers get their default back.
            putExtra(PARAM_IS_TRIAL_CLASS, isTrialClass)
            putExtra(PARAM_IS_AGORA, isAgora)
        }
    }

    fun submitPollAnswer(pollData: CreatedPollData, option: OptionData) {
        if (isBackgroundedTask()){
            val submitPollData = SubmitPollData(
                pollData.pollId,
                pollData.sessionId,
                dataManager.getUserId().toString(),
                option.index.orEmpty()
            )

            HmsSdkHolder.storePollAnswer(submitPollData)
            // The answer always goes to HmsSdkHolder, but it is queued in the view model only
            // while the poll is not yet submitted.
            if(!mLiveSessionViewModel.isPollSubmitted){
                mLiveSessionViewModel.pollAnswers.add(submitPollData)
            }
            isCameraOn = true
        }else{
            // Keep the chosen option so it can be submitted later
            selectedOption = option
            isCameraOn = false
        }
    }

    fun updateOnUiThread() {
        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread {
            dismissSnackbar()
        }
    }

    fun postStudentAudioStatus(isMute: Boolean) {
        Logger.debug("@@LiveSessionActivity", "postStudentAudioStatus: isMute: $isMute")
        if (dataManager.isStudent) {
            // The local track is muted before the broadcast goes out. With no SDK, peer or audio
            // track, the call chain skips silently.
            HmsSdkHolder.hmsSdk?.localPeer?.audioTrack?.setMute(isMute)

            HmsSdkHolder.hmsSdk?.sendBroadcastMessage(
                "",
                if (isMute) "STUDENT_MIC_MUTED" else "STUDENT_MIC_UNMUTED",
                MicBroadcastListener()
            )
        }
    }

    fun leaveRoom() {
        // delegateW8 runs after both success and error, so teardown continues even when leaving
        // fails. When hmsSdk is null, neither callback runs.
        HmsSdkHolder.hmsSdk?.leave(object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                handleHmsError(error, HmsErrorCode.HMS_ERR_END_ROOM)
                delegateW8()
            }

            override fun onSuccess() {
                delegateW8()
            }
        })
    }

    fun preparePlayer(videoUrl: String) {

        Logger.debug("@@LiveSessionActivity", "preparePlayer: videoUrl: $videoUrl")
        val uri: Uri = Uri.parse(videoUrl)
        // Only the exact string "HLS" selects HLS. Any other streamType builds a DASH source.
        val mediaSource = if (streamType.equals("HLS")) buildHlsMediaSource(uri) else buildDashMediaSource(uri)
        simpleExoplayer.setMediaSource(mediaSource)
        // The source must be set before prepare(). simpleExoplayer must be initialised first, or
        // this throws.
        simpleExoplayer.prepare()

    }

    /**
     * An empty array declares no supported content types.
     */
    override fun getSupportedTypes(): IntArray {
        return IntArray(0)
    }


    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
    }

}
