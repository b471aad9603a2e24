package co.valmera.app.ui.antmedia.ui.session.activities

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.app.utils.Logger
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.utils.SharedEglContext
import m.a.a.e.e_2
import org.webrtc.RendererCommon

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, f.j.b_2 {

    /**
     * 7000 ms is 7 seconds.
     */
    var delayMillis: Long = 7000
    var isMuted: Boolean = false
    var isAudioMuted: Boolean = false
    var startTime: Long = 0L
    var existingSessionId: String? = null
    var isTutor: Boolean = false
    /**
     * Both ids start at -1 until assigned.
     */
    var sessionId = -1
    var liveSessionId = -1
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var binding: LiveSessionBinding? = null

    /**
     * Set to true when showOverviewShowcase2() reports true.
     */
    var ended = false


    fun observeMuteNotification() {
        Logger.d("@@LiveSessionActivity", "observeMuteNotification: ")
        // Observing with the activity as owner ties the observer to its lifecycle, and it is
        // removed when the activity is destroyed.
        mLiveSessionViewModel.muteLiveData.observe(this) { handleMuteChange(this, it) }
    }

    fun observeNetworkChange() {
        Logger.d("@@LiveSessionActivity", "observeNetworkChange: ")
        // If sessionState is null at call time, no observer is registered and nothing retries
        // later.
        mLiveSessionViewModel.sessionState?.networkLiveData?.observe(this) { handleNetworkChange(this, it) }
    }

    fun startSessionIfNeeded() {
        // Both steps are skipped while a session is active, so a repeat call neither re-prepares
        // nor reconnects.
        if (!mLiveSessionViewModel.isSessionActive()) {
            mLiveSessionViewModel.prepareSession()
            // Runs after prepareSession() so the stream connects on a prepared session.
            mLiveSessionViewModel.connectStream()
        }
    }


    /**
     * With a null binding or renderer nothing here runs. The renderer is initialised on
     * SharedEglContext.context, and ASPECT_FIT keeps the whole frame visible, letterboxing if
     * needed.
     */
    fun configureVideoRenderer() {
        binding?.videoRenderer?.apply {
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            setEnableHardwareScaler(true)
            init(SharedEglContext.context, null)
        }
    }

    var titleView: TextView? = null
    var descriptionView1: TextView? = null
    var countView: TextView? = null
    var bottomLayout: LinearLayout? = null
    var bottomLayout2: LinearLayout? = null
    var cta1TextView: TextView? = null
    var cta2TextView: TextView? = null

    fun setupShowcaseViews(
        view: View,
        title: String?,
        description1: String?,
        description2: String?,
        cta1Text: String?,
        cta2Text: String?,
        cta1Listener: View.OnClickListener?,
        cta2Listener: View.OnClickListener?
    ) {
        titleView = view.findViewById(R.id.fancyshowcase_title)
        titleView = view.findViewById(R.id.fancyshowcase_title)
        descriptionView1 = view.findViewById(R.id.fancyshowcase_description1)
        // countView is bound to the description2 view and receives description2.
        countView = view.findViewById(R.id.fancyshowcase_description2)
        bottomLayout = view.findViewById(R.id.fancyshowcase_cta1)
        bottomLayout2 = view.findViewById(R.id.fancyshowcase_cta2)
        cta1TextView = view.findViewById(R.id.fancyshowcase_cta1_txt)
        cta2TextView = view.findViewById(R.id.fancyshowcase_cta2_txt)
        // A null listener leaves whatever click listener the layout already had. Listeners are
        // attached before visibility is decided, so a hidden CTA can still hold one.
        cta1Listener?.let {
            bottomLayout?.setOnClickListener(it)
        }
        cta2Listener?.let {
            bottomLayout2?.setOnClickListener(it)
        }
        // Null and empty strings are treated alike by TextUtils.isEmpty, and either one hides the
        // view.
        if (TextUtils.isEmpty(title)) {
            titleView?.visibility = View.GONE
        } else {
            titleView?.text = title
        }
        if (TextUtils.isEmpty(description1)) {
            descriptionView1?.visibility = View.GONE
        } else {
            descriptionView1?.text = description1
        }
        if (TextUtils.isEmpty(description2)) {
            countView?.visibility = View.GONE
        } else {
            countView?.text = description2
        }
        // adjustControlMargins() runs only when the first CTA has text and is being shown.
        if (TextUtils.isEmpty(cta1Text)) {
            bottomLayout?.visibility = View.GONE
        } else {
            bottomLayout?.visibility = View.VISIBLE
            adjustControlMargins()
            cta1TextView?.text = cta1Text
        }
        if (TextUtils.isEmpty(cta2Text)) {
            bottomLayout2?.visibility = View.GONE
        } else {
            bottomLayout2?.visibility = View.VISIBLE
            cta2TextView?.text = cta2Text
        }
    }

    fun showOverviewShowcase() {
        // When showOverviewShowcase2() returns true, ended is set and no showcase step is built or
        // queued, so startQueue() is never reached on this path.
        if (showOverviewShowcase2()) {
            ended = true
            return
        }
        // These two click listeners and the message listener are created once and shared by every
        // step below. Skip and Next behave the same whichever step is showing.
        val onSkipClicked = View.OnClickListener { onSkipClicked(this, it) }
        val onNextClicked = View.OnClickListener { onNextClicked(this, it) }
        val messageListener = MessageListener()

        // The overview step has no anchor view (null is passed for it further down). It is the
        // only tutor step that offers a Skip button.
        fun getTutorOverviewListener(): e_2 {
            return object : e_2 {
                override fun a(view: View) {
                    setupDialogView(
                        this@LiveSessionActivity,
                        view,
                        getString(R.string.openvidu_showcase_tutor_overview_title),
                        getString(R.string.openvidu_showcase_student_overview_desc1),
                        getString(R.string.openvidu_showcase_tutor_overview_desc2),
                        getString(R.string.skip),
                        getString(R.string.fancyshowcase_overview_cta2),
                        onSkipClicked,
                        onNextClicked
                    )
                }
            }
        }

        fun getTutorRotateListener(): e_2 {
            return object : e_2 {
                override fun a(view: View) {
                    setupDialogView(
                        this@LiveSessionActivity,
                        view,
                        getString(R.string.openvidu_showcase_tutor_rotate_title),
                        getString(R.string.openvidu_showcase_tutor_rotate_desc1),
                        getString(R.string.openvidu_showcase_tutor_rotate_desc2),
                        null,
                        getString(R.string.label_next),
                        null,
                        onNextClicked
                    )
                }
            }
        }

        fun getTutorChatListener(): e_2 {
            return object : e_2 {
                override fun a(view: View) {
                    setupDialogView(
                        this@LiveSessionActivity,
                        view,
                        getString(R.string.chat),
                        getString(R.string.openvidu_showcase_tutor_chat_desc1),
                        getString(R.string.openvidu_showcase_tutor_chat_desc2),
                        null,
                        getString(R.string.label_next),
                        null,
                        onNextClicked
                    )
                }
            }
        }

        fun getTutorSignalListener(): e_2 {
            return object : e_2 {
                override fun a(view: View) {
                    setupDialogView(
                        this@LiveSessionActivity,
                        view,
                        getString(R.string.openvidu_showcase_tutor_signal_title),
                        getString(R.string.openvidu_showcase_tutor_signal_desc1),
                        getString(R.string.openvidu_showcase_tutor_signal_desc2),
                        null,
                        getString(R.string.label_next),
                        null,
                        onNextClicked
                    )
                }
            }
        }

        fun getTutorRoomListener(): e_2 {
            return object : e_2 {
                override fun a(view: View) {
                    setupDialogView(
                        this@LiveSessionActivity,
                        view,
                        getString(R.string.room),
                        getString(R.string.openvidu_showcase_tutor_room_desc1),
                        getString(R.string.openvidu_showcase_tutor_room_desc2),
                        null,
                        getString(R.string.finish),
                        null,
                        onNextClicked
                    )
                }
            }
        }
        // The order of these calls sets the step order: tutors get five steps (overview, rotate,
        // chat, signal, room) and students get three (overview, chat, signal). Only the last step
        // of each path uses the finish label; the earlier ones use label_next or the overview CTA.
        if (isTutor) {
            showFancyShowCase(
                null,
                getString(R.string.openvidu_showcase_tutor_overview_id),
                getTutorOverviewListener(),
                messageListener
            )
            showFancyShowCase(
                binding?.controls?.rotateView,
                getString(R.string.openvidu_showcase_tutor_rotate_id),
                getTutorRotateListener(),
                messageListener
            )
            showFancyShowCase(
                binding?.controls?.chatView,
                getString(R.string.openvidu_showcase_tutor_chat_id),
                getTutorChatListener(),
                messageListener
            )
            // Signal and room pass ROUNDED_RECTANGLE; the other steps rely on showFancyShowCase's
            // default for that argument.
            showFancyShowCase(
                binding?.network?.signalView,
                getString(R.string.openvidu_showcase_tutor_signal_id),
                getTutorSignalListener(),
                messageListener,
                m.a.a.b_2.ROUNDED_RECTANGLE
            )
            showFancyShowCase(
                binding?.network?.roomView,
                getString(R.string.openvidu_showcase_tutor_room_id),
                getTutorRoomListener(),
                messageListener,
                m.a.a.b_2.ROUNDED_RECTANGLE
            )
        } else {
            // The student overview reuses the tutor title and second description, and only the
            // first description comes from the student strings.
            showFancyShowCase(
                null,
                getString(R.string.openvidu_showcase_student_overview_id),
                object : e_2 {
                    override fun a(view: View) {
                        setupDialogView(
                            this@LiveSessionActivity,
                            view,
                            getString(R.string.openvidu_showcase_tutor_overview_title),
                            getString(R.string.openvidu_showcase_student_overview_desc1),
                            getString(R.string.openvidu_showcase_tutor_overview_desc2),
                            getString(R.string.skip),
                            getString(R.string.fancyshowcase_overview_cta2),
                            onSkipClicked,
                            onNextClicked
                        )
                    }
                }, messageListener
            )
            showFancyShowCase(
                binding?.controls?.chatView,
                getString(R.string.openvidu_showcase_student_chat_id),
                object : e_2 {
                    override fun a(view: View) {
                        setupDialogView(
                            this@LiveSessionActivity,
                            view,
                            getString(R.string.chat),
                            getString(R.string.openvidu_showcase_student_chat_desc1),
                            getString(R.string.openvidu_showcase_student_chat_desc2),
                            null,
                            getString(R.string.label_next),
                            null,
                            onNextClicked
                        )
                    }
                },
                messageListener
            )
            // This is the last student step, so its button uses the finish label instead of
            // label_next.
            showFancyShowCase(
                binding?.network?.signalView,
                getString(R.string.openvidu_showcase_student_signal_id),
                object : e_2 {
                    override fun a(view: View) {
                        setupDialogView(
                            this@LiveSessionActivity,
                            view,
                            getString(R.string.openvidu_showcase_tutor_signal_title),
                            getString(R.string.openvidu_showcase_tutor_signal_desc1),
                            getString(R.string.openvidu_showcase_tutor_signal_desc2),
                            null,
                            getString(R.string.finish),
                            null,
                            onNextClicked
                        )
                    }
                },
                messageListener,
                m.a.a.b_2.ROUNDED_RECTANGLE
            )
        }
        // Runs only after every step for the current role has been added.
        startQueue()
    }

    /**
     * A new DefaultMediaSourceFactory is built on every call around getDataSourceFactory().
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        return DefaultMediaSourceFactory(getDataSourceFactory()).createMediaSource(mediaItem)
    }
}
