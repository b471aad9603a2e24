/*
 * Extends ViewDataBinding with no generated code. Each binding looks up its views once, at
 * construction, and holds them in nullable fields, so a view absent from the layout leaves a null
 * field rather than failing. LiveSessionBinding wraps each included bar or panel it finds in its
 * own LiveSessionPartBinding, whose lookups search only within that include. Every binding hook
 * does nothing except LiveSessionBinding.setVariable, which stores the view model.
 */
package co.valmera.app.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.databinding.ViewDataBinding
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import org.webrtc.SurfaceViewRenderer

/** Binding of a bar or panel included in activity_live_session (the views each include holds). */
class LiveSessionPartBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    /**
     * view must be declared before the lookups. Kotlin runs property initializers in order and
     * find reads view, so moving it lower would make the earlier lookups call findViewById on
     * null.
     */
    private val view = root
    override fun getRoot(): View = view
    /**
     * Returns null when no view in this include has the id; findViewById searches the root and all
     * its descendants.
     */
    private fun <T : View> find(id: Int): T? = view.findViewById(id)

    val groupStudentControls: Group? = find(R.id.groupStudentControls)
    val handRaiseIv: ImageView? = find(R.id.handRaiseIv)
    val ivMic: ImageView? = find(R.id.ivMic)
    val tvMic: TextView? = find(R.id.tvMic)
    val ivStudentControl: ImageView? = find(R.id.ivStudentControl)
    val tvStudentControl: TextView? = find(R.id.tvStudentControl)
    val ivHandRaised: ImageView? = find(R.id.ivHandRaised)
    val ivScreenSharing: ImageView? = find(R.id.ivScreenSharing)
    val ivZoomEvent: ImageView? = find(R.id.ivZoomEvent)
    val tvZoomEvent: TextView? = find(R.id.tvZoomEvent)
    val chatView: View? = find(R.id.ivChat)
    val rotateView: View? = find(R.id.ivRotateCamera)
    /**
     * rotateView and tvRotateCamera are the same ivRotateCamera view, read as View and as
     * ImageView.
     */
    val tvRotateCamera: ImageView? = find(R.id.ivRotateCamera)
    val handRaiseIcon: ImageView? = find(R.id.ivHandRaise)
    val handRaiseLabel: TextView? = find(R.id.handRaiseLabel)
    val ivScreenShare: ImageView? = find(R.id.ivScreenShare)
    /**
     * Same view as ivScreenShare.
     */
    val screenShareIcon: ImageView? = find(R.id.ivScreenShare)
    /**
     * micIcon is the ivMuteStatus view, and micLabel below is the same tvMic view as tvMic.
     */
    val micIcon: ImageView? = find(R.id.ivMuteStatus)
    val micLabel: TextView? = find(R.id.tvMic)
    /**
     * videoIcon is the ivVideoStatus view.
     */
    val videoIcon: ImageView? = find(R.id.ivVideoStatus)
    val videoLabel: TextView? = find(R.id.videoLabel)
    /**
     * qualityIcon is the ivSettings view.
     */
    val qualityIcon: ImageView? = find(R.id.ivSettings)
    val qualityLabel: TextView? = find(R.id.qualityLabel)
    val studentControls: View? = find(R.id.studentControls)
    val tutorControls: View? = find(R.id.tutorControls)
    /**
     * tutorOptionIcon is the ivEndCall view.
     */
    val tutorOptionIcon: ImageView? = find(R.id.ivEndCall)
    val tutorOptionLabel: TextView? = find(R.id.tutorOptionLabel)
    /**
     * firstOptionIcon is the ivAspectRatio view.
     */
    val firstOptionIcon: ImageView? = find(R.id.ivAspectRatio)
    val firstOptionLabel: TextView? = find(R.id.firstOptionLabel)
    /**
     * Same ivChat view as chatView.
     */
    val secondOptionIcon: ImageView? = find(R.id.ivChat)
    val secondOptionLabel: TextView? = find(R.id.secondOptionLabel)
    val controlsImage: ImageView? = find(R.id.ivStreamStatus)
    val controlsText: TextView? = find(R.id.tvStreamStatus)
    /**
     * ivStreamStatus and tvStreamStatus repeat controlsImage and controlsText, so a change through
     * either name shows in both.
     */
    val ivStreamStatus: ImageView? = find(R.id.ivStreamStatus)
    val tvStreamStatus: TextView? = find(R.id.tvStreamStatus)
    val ivOverlayIcon: ImageView? = find(R.id.ivOverlayIcon)
    val tvOverlayText: TextView? = find(R.id.tvOverlayText)
    /**
     * tvViewerCount and roomView below both read the tvTotalParticipantCount id.
     */
    val tvViewerCount: TextView? = find(R.id.tvTotalParticipantCount)
    val countBadge: TextView? = find(R.id.countBadge)
    val roomView: View? = find(R.id.tvTotalParticipantCount)
    val signalView: ImageView? = find(R.id.networkQualityIcon)
    /**
     * Same view as signalView.
     */
    val networkQualityIcon: ImageView? = find(R.id.networkQualityIcon)
    val titleText: TextView? = find(R.id.titleText)

    /**
     * The local field count passed to the superclass is 0, so no observable is watched and no
     * change triggers a rebind.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    /**
     * Returns false for every variable id, so this part binding accepts no variables.
     */
    override fun setVariable(variableId: Int, value: Any?) = false
    /**
     * There are no binding expressions, so executePendingBindings has nothing to run;
     * hasPendingBindings returning false keeps it that way.
     */
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
}

/**
 * Binding of activity_live_session. Bars included once are read under several names (controls,
 * bottomControls, layoutBottom ... are the bottom bar; topBar, topControls, layoutTop ... the top
 * bar; layoutPoll and pollLayout the poll), and playerView and hlsPlayerView are the one player.
 */
class LiveSessionBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    /**
     * Declared first for the same reason as in the part binding: every lookup below reads it.
     */
    private val view = root
    override fun getRoot(): View = view
    private fun <T : View> find(id: Int): T? = view.findViewById(id)
    /**
     * Wraps an include in a LiveSessionPartBinding, or gives null when the id is absent, so every
     * part, and every field read through a part, must be null-checked.
     */
    private fun part(id: Int) = find<View>(id)?.let { LiveSessionPartBinding(it) }

    /**
     * Set by setViewModel or by setVariable.
     */
    private var viewModel: LiveSessionViewModel? = null
    fun setViewModel(viewModel: LiveSessionViewModel?) {
        this.viewModel = viewModel
    }

    /**
     * controls and its five get() aliases return the one stored part, so all these names share one
     * instance and one set of lookups made when the binding is built.
     */
    val controls = part(R.id.bottomControls)
    val bottomControls get() = controls
    val layoutBottom get() = controls
    val layoutControls get() = controls
    val buttonSymbol get() = controls
    val llQuality get() = controls
    /**
     * topBar and its six aliases likewise return one top-bar binding.
     */
    val topBar = part(R.id.topControls)
    val topControls get() = topBar
    val layoutTop get() = topBar
    val layoutTopBar get() = topBar
    val networkBinding get() = topBar
    val network get() = topBar
    val toolsLayout get() = topBar
    val layoutPoll = part(R.id.layoutPoll)
    val pollLayout get() = layoutPoll
    val layoutLiveOverlay = part(R.id.layoutLiveOverlay)
    val tutorOverlayLayout get() = layoutLiveOverlay
    val tutorVideoLayout = part(R.id.tutorVideoLayout)

    /**
     * playerView is found by the video_view id, and hlsPlayerView returns it.
     */
    val playerView: PlayerView? = find(R.id.video_view)
    val hlsPlayerView get() = playerView
    val videoLayout: AspectRatioFrameLayout? = find(R.id.videoLayout)
    /**
     * localGLSurfaceView is a WebRTC SurfaceViewRenderer; five get() aliases return it, and the
     * last one, surfaceRenderer, is typed as View.
     */
    val localSurfaceView: SurfaceViewRenderer? = find(R.id.localGLSurfaceView)
    val surfaceViewRenderer get() = localSurfaceView
    val localVideoView get() = localSurfaceView
    val webRtcRenderer get() = localSurfaceView
    val videoRenderer get() = localSurfaceView
    val surfaceRenderer: View? get() = localSurfaceView
    /**
     * surfaceView is a separate lookup of its own id, not an alias of the renderer.
     */
    val surfaceView: View? = find(R.id.surfaceView)
    val constraintSurfaceScreenView: View? = find(R.id.constraintSurfaceScreenView)
    /**
     * fragmentContainer is also returned, typed as View, by sidePanelContainer, containerLayout
     * and overlayLayout.
     */
    val fragmentContainer: FrameLayout? = find(R.id.fragmentContainer)
    val sidePanelContainer: View? get() = fragmentContainer
    /** The side panel (participants, chat) shows as the code shows its layouts. */
    val containerLayout: View? get() = fragmentContainer
    val bannerLayout: View? = find(R.id.bannerLayout)
    val bottomTextView: TextView? = find(R.id.bottomTextView)
    val placeholderLayout: View? = find(R.id.placeholderLayout)
    val placeholderText: TextView? = find(R.id.placeholderText)
    /**
     * Another name for fragmentContainer.
     */
    val overlayLayout: View? get() = fragmentContainer
    /**
     * tvPausedMessage, statusView and tvVideoStatus are aliases of pausedText, statusLayout and
     * statusText, not separate views.
     */
    val pausedText: TextView? = find(R.id.pausedText)
    val tvPausedMessage: TextView? get() = pausedText
    val statusLayout: View? = find(R.id.statusLayout)
    val statusView: View? get() = statusLayout
    val statusText: TextView? = find(R.id.statusText)
    val tvVideoStatus: TextView? get() = statusText
    val currentStatus: TextView? = find(R.id.currentStatus)
    val tvStatus: TextView? = find(R.id.tvStatus)
    val tvInfo: TextView? = find(R.id.tvInfo)
    val liRPStatus: View? = find(R.id.liRPStatus)
    val tvPinnedStatus: TextView? = find(R.id.tvPinnedStatus)
    val llTutorDetails: View? = find(R.id.llTutorDetails)
    val tvTutorStatus: TextView? = find(R.id.tvTutorStatus)
    val handRaiseText: TextView? = find(R.id.handRaiseText)
    val timerText: TextView? = find(R.id.timerText)
    val timerHintText: TextView? = find(R.id.timerHintText)
    /**
     * Returns timerHintText.
     */
    val timerNotice: TextView? get() = timerHintText
    val sessionEndWarning: TextView? = find(R.id.sessionEndWarning)
    val ivCameraSwitch: ImageView? = find(R.id.ivCameraSwitch)
    val tvScreenSharing: TextView? = find(R.id.tvScreenSharing)
    val cta2TextView: TextView? = find(R.id.cta2TextView)
    val ivLogoWatermark: ImageView? = find(R.id.ivLogoWatermark)
    val llFloatingWatermark: View? = find(R.id.llFloatingWatermark)
    val llTitleWatermark: View? = find(R.id.llTitleWatermark)
    val tvSessionTitle: TextView? = find(R.id.tvSessionTitle)
    val tvUserName: TextView? = find(R.id.tvUserName)
    val llDisconnecting: View? = find(R.id.llDisconnecting)
    val tvDisconnecting: TextView? = find(R.id.tvDisconnecting)

    /**
     * The local field count is 0, so no observable fields are watched.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    /**
     * Accepts any variable id and any value, and always returns true. A value that is not a
     * LiveSessionViewModel clears the stored model to null; for example, setVariable(5, "text")
     * leaves viewModel null.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        setViewModel(value as? LiveSessionViewModel)
        return true
    }

    /**
     * With no expressions to run, the pending-binding calls are no-ops.
     */
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
}
