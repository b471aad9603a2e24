/*
 * Hosts a web page in a WebView and serves as the native side of its JavaScript bridge. Scripts
 * call into the fragment through WebViewJSBridge, exposed as "mobile". The fragment answers by
 * evaluating "javascript:" URLs through loadOnWebView. Page requests open native screens through
 * activity result launchers, and each launcher sends its result back to the page as a named
 * JavaScript function call. It also runs media and file downloads through DownloadHelper,
 * WorkManager and StorageHelper, reports their progress to the page as JSON, and settles the
 * page's camera, microphone and storage permission requests. onCreate reads the arguments,
 * injects, and registers the launchers; onCreateView inflates the binding; setupViewsEntry then
 * wires the observers, the WebView and the event bus.
 */
package co.valmera.app.ui.common.videostore.webview

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.videostore.batchdetail.FileDownloadWorker
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import co.valmera.app.databinding.FragmentCommonWebviewBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.offline.manager.DownloadHelper
import co.valmera.app.ui.common.utils.download.FileDownloadCallback
import co.valmera.app.ui.common.utils.hide
import co.valmera.app.ui.common.utils.isEnabled
import co.valmera.app.ui.common.utils.isNotEmpty
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.utils.show
import co.valmera.app.ui.common.store.webview.CustomWebViewClient
import co.valmera.app.ui.common.store.webview.StoreWebViewViewModel
import co.valmera.app.ui.common.webclient.CustomWebChromeClient
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeeplinkHelper
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.PermissionResult
import co.valmera.app.utils.StorageHelper
import co.valmera.app.utils.contracts.MobileUpdateContract
import co.valmera.app.utils.contracts.PaymentUpdateContract
import co.valmera.app.utils.contracts.PlayerCloseContract
import co.valmera.app.utils.events.HideLoaderEvent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements the JS bridge callbacks, the page client listener and the chrome client's file
 * chooser, permission and progress listeners, so events from both WebView clients and from page
 * scripts all end up in this one instance.
 */
class StoreCommonWebViewFragment : BaseFragment(),
    WebViewJSBridge.WebViewJSBridgeCallbacks,
    CustomWebViewClient.Listener,
    CustomWebChromeClient.FileChooserListener,
    CustomWebChromeClient.PermissionListener,
    CustomWebChromeClient.ProgressListener {

    /**
     * Set true in onDestroy and false in onCreateView; attachment download callbacks that can
     * arrive later check it before using the context or starting activities.
     */
    private var isDestroyed = false

    /**
     * Launchers
     */
    private var deeplinkLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Every launcher stays null until registerResultLaunchers runs in onCreate, so a ?.launch call
     * made earlier does nothing.
     */
    private var fileChooserLauncher: ActivityResultLauncher<Intent>? = null

    private var paymentLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Uses the same contract as paymentLauncher but reports to onPaymentUpdated instead of
     * onMobileUpdate; onPaymentDeeplink picks between the two by screen name.
     */
    private var utilPaymentLauncher: ActivityResultLauncher<Intent>? = null
    private var playerLauncher: ActivityResultLauncher<Intent>? = null
    private var testLauncher: ActivityResultLauncher<Intent>? = null
    private var deeplinkRouteLauncher: ActivityResultLauncher<Intent>? = null
    private var liveClassLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Created in setupWebView. Holds the pending file chooser callbacks that
     * handleFileChooserActivityResult completes, and answers isBackAvailable.
     */
    private var chromeClientHelper: CustomWebChromeClient? = null
    private var webViewUrl: String? = null
    /**
     * The most recent WebView permission request waiting on a runtime permission; a newer request
     * overwrites it, and onPermissionResult grants or denies whichever is stored.
     */
    private var permissionRequest: PermissionRequest? = null
    /**
     * Null until onCreateView, and every view access goes through ?., so calls made before
     * inflation are no-ops.
     */
    private var binding: FragmentCommonWebviewBinding? = null
    /**
     * Scoped to the activity's ViewModelProvider, so it is shared with anything else in the same
     * activity and outlives this fragment.
     */
    private var viewModel: StoreWebViewViewModel? = null

    private var downloadHelper: DownloadHelper? = null
    /**
     * Lets onDownloadContent run only one WorkManager file download at a time for this fragment;
     * it is cleared when the work reaches any finished state.
     */
    private var isDownloading = false
    /**
     * Defaults to YES, so FLAG_SECURE is applied unless the arguments carry another value.
     */
    private var secureEnabled: Int? = AppConstants.FeatureToggle.YES.value

    /**
     * Holds the event bus subscription made in setupViewsEntry; it is disposed in onDestroy.
     */
    private val disposables = CompositeDisposable()

    companion object {
        // The bundle keys must match the ones onCreate reads. For example, newInstance(url,
        // AppConstants.FeatureToggle.YES.value) leads onCreateView to set FLAG_SECURE on the host
        // window.
        fun newInstance(url: String, secureEnabled: Int): StoreCommonWebViewFragment {
            val fragment = StoreCommonWebViewFragment()
            val args = Bundle()
            args.putString("PARAM_ARG_URL", url)
            args.putInt("PARAM_ARG_ENABLE_SECURE", secureEnabled)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            webViewUrl = it.getString("PARAM_ARG_URL")
            secureEnabled =
                it.getInt("PARAM_ARG_ENABLE_SECURE", AppConstants.FeatureToggle.YES.value)
        }
        // The view model is obtained before anything else uses it. Launchers must be registered
        // here, because registerForActivityResult is only allowed before the fragment reaches
        // STARTED.
        initViewModel()
        registerResultLaunchers()
        // This is the application-wide helper, so the callback that onOpenContent sets on it is
        // shared state rather than state owned by this fragment.
        downloadHelper = (app as ValmeraApplication).getDownloadHelper()


    }

    /**
     * Injection fills vmFactory before the provider uses it. requireActivity() means the fragment
     * must already be attached.
     */
    fun initViewModel() {
        getFragmentComponent().inject(this)
        viewModel = ViewModelProvider(requireActivity(), vmFactory)
            .get(StoreWebViewViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentCommonWebviewBinding.inflate(inflater, container, false)
        // The flag goes on the activity's window, so it covers every view in that window, not just
        // this fragment. It blocks screenshots and shows the window as blank in recents.
        if (secureEnabled.isEnabled()) {
            requireActivity().window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // Cleared each time a view is created, so download callbacks treat the new view as live.
        isDestroyed=false
        return binding?.getRoot()
    }

    override fun onDestroy() {
        if (!disposables.isDisposed) {
            // Disposing stops event bus events from reaching onRxEvent once the fragment is going
            // away.
            disposables.dispose()
        }
        binding?.webView?.cleanUp()
        // Set before super.onDestroy so late attachment callbacks skip UI and navigation work.
        isDestroyed=true
        super.onDestroy()

    }

    override fun onPause() {
        super.onPause()
    }


    override fun setupViewsEntry(view: View?) {
        // Observers are attached first, then setupWebView loads the page, then the app event bus
        // subscription starts; of the bus events, only HideLoaderEvent has an effect.
        observeViewModel()
        setupWebView()
        (requireActivity().application as ValmeraApplication).getEventBus().toObservable().subscribe(
            { event: Any? -> onRxEvent(event) },
            { throwable: Throwable -> logRxError(throwable) }
        ).let {
            disposables.add(it)
        }

    }

    private fun onRxEvent(event: Any?) {
        if (event is HideLoaderEvent)
            hideLoading()
    }

    private fun logRxError(throwable: Throwable) {
        // Only the message is wrapped, so the original stack trace and cause do not reach
        // ErrorLogger.
        ErrorLogger.logException(Exception(throwable.message))
    }


    fun isBackAvailable(): Boolean {
        // Returns false when the chrome client does not exist yet, as well as when it reports it
        // cannot handle back.
        return chromeClientHelper?.canHandleBack() == true
    }

    fun canWebViewGoBack(): Boolean {
        // Reads the WebView's own navigation history rather than the chrome client's state.
        return binding?.webView?.canGoBack().isTrue()
    }

    override fun onCourseSelected(courseId: String) {
        viewModel?.selectCourse(courseId)
    }

    /**
     * Three outcomes. If the page asked to request storage and it is already granted,
     * onRequestPermissionUpdate is sent at once. If it is not granted, a system request with code
     * 1024 is made, and onPermissionResult later sends the same callback with the outcome. If the
     * page only asked for the current state, onPermissionUpdate is sent instead; for example, with
     * the permission held it gets onPermissionUpdate('{"type":"STORAGE","hasPermission":true}').
     */
    override fun onRequestPermissionUpdate(hasRequestedPermission: Boolean) {
        val hasGrantedPermission =
            hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val jsonObject = JsonObject().apply {
            addProperty("type", "STORAGE")
            addProperty("hasPermission", hasGrantedPermission)
        }
        if (hasRequestedPermission) {
            if (hasGrantedPermission) {
                // The JSON holds only fixed keys and a boolean, so it can be placed between single
                // quotes without escaping.
                loadOnWebView("javascript:onRequestPermissionUpdate('$jsonObject')")
            } else {
                val permissionsRequired =
                    ErrorLogger.getPermissionEnumsList(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                requestPermission(
                    PermissionResult.Request(
                        1024,
                        permissionsRequired
                    )
                )
            }
        } else {
            loadOnWebView("javascript:onPermissionUpdate('$jsonObject')")
        }
    }

    override fun onOpenPlayer(contentBaseModel: ContentBaseModel) {
        val playerIntent = OnlineExoPlayerActivity.createSamplingIntent(
            requireContext(), contentBaseModel, 1,
            contentBaseModel.isSamplingEnabled().isEnabled(), contentBaseModel.samplingDuration
        )
        // The result comes back through playerLauncher, whose PlayerCloseContract turns it into
        // the JSON that is sent to onPlayerClose.
        playerLauncher?.launch(playerIntent)
    }

    override fun onOpenTestStats(contentBaseModel: ContentBaseModel) {
        startActivity(
            StoreTestStatsActivity.createIntent(
                requireContext(),
                contentBaseModel
            )
        )
    }

    override fun onOpenInstructions(contentBaseModel: ContentBaseModel, isTestContent: Boolean) {
        // A native test flag of YES opens InstructionsActivity with the test id and CMS token; any
        // other value, null included, opens CMSWebviewActivity with the test URL. Both report
        // through testLauncher, which calls onTestAttempted.
        val intent = if (contentBaseModel.isTestNative == AppConstants.FeatureToggle.YES.value) {
            Intent(context, InstructionsActivity::class.java).putExtra("PARAM_TEST_ID", (contentBaseModel.testId)).putExtra("PARAM_CMS_ACT", (contentBaseModel.cmsAccessToken))
        } else {
            Intent(context, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", contentBaseModel.testUrl)
        }

        testLauncher?.launch(intent)
    }

    override fun onOpenContent(contentBaseModel: ContentBaseModel, startDownload: Boolean) {
        // Shows the loader and sets a one-shot callback on the shared DownloadHelper that hides it
        // and then removes itself. The branches are checked in order. startDownload forces a
        // download. Content not downloaded and with no stored state is marked, saved and
        // downloaded. Downloaded content with no stored state is only saved with status 3.
        // Downloaded content with state 3 is marked, saved and downloaded again. State 0 is saved
        // and downloaded without marking. Any other state only hides the loader.
        showLoading()
        downloadHelper?.setCallback {
            hideLoading()
            downloadHelper?.setCallback(null)
        }
        // These calls set application-wide download state before any branch starts a download; a
        // null securedDownloads is passed as -1.
        val factory = (app as ValmeraApplication).buildRenderersFactory(true)
        (app as ValmeraApplication).setSecuredDownloads(contentBaseModel.securedDownloads ?: -1)
        (app as ValmeraApplication).setDownloadType(2)
        val id = contentBaseModel.id
        // False when downloadHelper is null, because the result is compared with true.
        val isDownloaded = downloadHelper?.isDownloaded(Uri.parse(contentBaseModel.url)) == true
        // -1: no download state stored for this content
        val isDownloadNotInitiated =
            viewModel?.getDownloadState(id.toString()) == -1
        if (startDownload) {
            // Here the loader is hidden at once instead of waiting for the helper callback, and
            // the model is not saved to the view model before downloading.
            hideLoading()
            viewModel?.markDownloading(id.toString())
            downloadHelper?.startDownload(
                childFragmentManager,
                contentBaseModel.name,
                Uri.parse(contentBaseModel.url),
                ".m3u8",
                factory,
                startDownload,
                contentBaseModel.host,
                id.toString()
            )
        } else if (!isDownloaded && isDownloadNotInitiated) {
            viewModel?.markDownloading(id.toString())
            viewModel?.saveContent(contentBaseModel)
            downloadHelper?.startDownload(
                childFragmentManager,
                contentBaseModel.name,
                Uri.parse(contentBaseModel.url),
                ".m3u8",
                factory,
                false,
                contentBaseModel.host,
                id.toString()
            )
        } else if (isDownloaded && isDownloadNotInitiated) {
            // No download starts in this branch; the content is only recorded with status 3.
            contentBaseModel.status = 3
            viewModel?.saveContent(contentBaseModel)
        } else if (isDownloaded && (viewModel?.getDownloadState(id.toString()) == 3)) {
            viewModel?.markDownloading(id.toString())
            viewModel?.saveContent(contentBaseModel)
            downloadHelper?.startDownload(
                childFragmentManager,
                contentBaseModel.name,
                Uri.parse(contentBaseModel.url),
                ".m3u8",
                factory,
                false,
                contentBaseModel.host, id.toString()
            )
        } else {
            // State 0 skips markDownloading before restarting, unlike the earlier branches.
            if (viewModel?.getDownloadState(id.toString()) == 0) {
                viewModel?.saveContent(contentBaseModel)
                downloadHelper?.startDownload(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    factory,
                    false,
                    contentBaseModel.host,
                    id.toString()
                )
            }
            else {
                hideLoading()
            }
        }
    }

    fun sendMobileBackPressed() {
        // Calls loadUrl directly, without the main-thread hop in loadOnWebView, so callers must
        // already be on the main thread.
        binding?.webView?.loadUrl("javascript:onMobileBackPressed()")
    }

    override fun onDownloadContent(contentBaseModel: ContentBaseModel) {
        // A null or empty URL returns without telling the page anything.
        if (contentBaseModel.url.isNullOrEmpty()) return
        val id = contentBaseModel.id
        val url = contentBaseModel.url
        // Binds this content's id and URL so every status update below reports against the same
        // item.
        val downloadJsonUpdate = { status: Int, progress: Int ->
            onFileDownloadProgressUpdate(
                id,
                url,
                status,
                progress
            )
        }
        // A second call while a file is downloading reports DOWNLOAD_ALREADY_IN_PROGRESS with
        // progress -1 for the new item and starts nothing.
        if (isDownloading) {
            downloadJsonUpdate(
                AppConstants.DownloadStatus.DOWNLOAD_ALREADY_IN_PROGRESS.state,
                -1
            )
            return
        }
        // For one successful file the page sees DOWNLOAD_START/0, then DOWNLOAD_IN_PROGRESS/0 on
        // each RUNNING update, then DOWNLOAD_SUCCESS/100.
        downloadJsonUpdate(AppConstants.DownloadStatus.DOWNLOAD_START.state, 0)
        isDownloading = true
        val (workManager, workRequest) = FileDownloadWorker.enqueue(
            requireContext(),
            contentBaseModel.url,
            contentBaseModel.name
        )
        // The observer is bound to viewLifecycleOwner, so updates stop when the view is destroyed.
        // The coroutine only wraps the observe call, which registers immediately.
        lifecycleScope.launch {
            workManager.getWorkInfoByIdLiveData(workRequest.id)
                .observe(viewLifecycleOwner) { workInfo ->
                    if (workInfo != null) {
                        when (workInfo.state) {
                            WorkInfo.State.RUNNING -> {
                                // Progress is always reported as 0 here; no percentage is read
                                // from the WorkInfo.
                                downloadJsonUpdate(
                                    AppConstants.DownloadStatus.DOWNLOAD_IN_PROGRESS.state,
                                    0
                                )
                            }

                            else -> {
                                // ENQUEUED and BLOCKED states are ignored. SUCCEEDED reports 100,
                                // while FAILED and CANCELLED both report DOWNLOAD_FAILED with -1.
                                if (workInfo.state.isFinished) {
                                    isDownloading = false
                                    if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                                        downloadJsonUpdate(
                                            AppConstants.DownloadStatus.DOWNLOAD_SUCCESS.state,
                                            100
                                        )
                                    } else {
                                        downloadJsonUpdate(
                                            AppConstants.DownloadStatus.DOWNLOAD_FAILED.state,
                                            -1
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
        }

    }

    override fun onAttachmentDownload(
        contentBaseModel: ContentBaseModel,
        attachment: Attachment,
        shouldOpen: Boolean
    ) {
        // A file already on storage makes the page hear FILE_ALREADY_DOWNLOADED and opens it at
        // once, whatever shouldOpen is. Otherwise a toast announces the download, and
        // StorageHelper's callbacks report start, progress, success or failure to the page;
        // shouldOpen only controls what happens after success or failure.
        attachment.let { file ->
            if (StorageHelper.isFileDownloaded(requireContext(), file)) {
                onFileDownloadProgressUpdate(
                    file.id, file.url,
                    AppConstants.DownloadStatus.FILE_ALREADY_DOWNLOADED.state, -1
                )
                FileUtils.openFile(requireContext(), StorageHelper.getFile(requireContext(), file))
            } else {
                onFileDownloadProgressUpdate(
                    file.id, file.url, AppConstants.DownloadStatus.DOWNLOAD_START.state,
                    progress = 0
                )
                Toast.makeText(
                    requireContext(),
                    getString(R.string.downloading_file) + " " + contentBaseModel.name + "!",
                    Toast.LENGTH_SHORT
                ).show()
                StorageHelper.downloadFile(
                    requireContext(),
                    file,
                    contentBaseModel.isAllowOutSideAppPdfDownload,
                    object : FileDownloadCallback {
                        override fun onSuccess(
                            percent: Int,
                            lessonId: String,
                            filePath: String?
                        ) {
                            onFileDownloadProgressUpdate(
                                file.id,
                                file.url,
                                AppConstants.DownloadStatus.DOWNLOAD_SUCCESS.state,
                                progress = 100
                            )
                            // The model is saved with status 3 and the path only when a path
                            // exists and shouldOpen is true. The isDestroyed check comes after the
                            // save, so the record is kept even when the fragment is gone.
                            if (filePath.isNotEmpty() && shouldOpen) {
                                filePath?.let { path ->
                                    contentBaseModel.status = 3
                                    viewModel?.saveDownloadedFile(contentBaseModel, path)
                                    if (isDestroyed) return
                                    // The toggle picks the viewer: when enabled,
                                    // FileUtils.openFile gets the local file; otherwise the in-app
                                    // PdfViewerActivity gets the local path.
                                    if (contentBaseModel.isAllowOutSideAppPdfDownload.isEnabled()) {
                                        FileUtils.openFile(
                                            requireContext(),
                                            File(path)
                                        )
                                    } else {
                                        startActivity(
                                            Intent(
                                                requireActivity(),
                                                PdfViewerActivity::class.java
                                            ).putExtra(
                                                "PARAM_DOC_FILE", path
                                            )
                                        )
                                    }
                                }
                            }
                        }

                        override fun onError(percent: Int, lessonId: String, message: String?) {
                            // Forwards to onFailed, so both failure paths report the same way to
                            // the page.
                            onFailed(percent, lessonId, message)
                        }

                        override fun onProgress(
                            percent: Int,
                            lessonId: String,
                            fileSize: Long,
                            position: Long,
                            progress: Int
                        ) {
                            onFileDownloadProgressUpdate(
                                file.id,
                                file.url, AppConstants.DownloadStatus.DOWNLOAD_IN_PROGRESS.state,
                                progress = progress
                            )
                        }

                        override fun onFailed(percent: Int, lessonId: String, message: String?) {
                            onFileDownloadProgressUpdate(
                                file.id,
                                file.url,
                                AppConstants.DownloadStatus.DOWNLOAD_FAILED.state, progress = -1
                            )
                            // On failure with shouldOpen, falls back to PdfViewerActivity with the
                            // remote URL instead of a local path. This is skipped once the
                            // fragment is destroyed, since requireContext throws when the fragment
                            // is detached.
                            if (shouldOpen && !isDestroyed) {
                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.download_failed), Toast.LENGTH_SHORT
                                ).show()
                                requireActivity().startActivity(
                                    Intent(context, PdfViewerActivity::class.java).putExtra(
                                        "PARAM_DOC_URL",
                                        file.url
                                    )
                                )
                            }
                        }
                    })
            }
        }
    }

    override fun onDeeplinkOpen(deeplink: DeeplinkModel) {
        val intent = DeeplinkHelper.buildIntent(
            requireContext(),
            deeplink
        )
        // A null intent from buildIntent is ignored. A launched screen's result comes back through
        // MobileUpdateContract and is sent to onMobileUpdate.
        if (intent != null) {
            deeplinkLauncher?.launch(intent)
        }
    }

    override fun onDeeplinkRoute(deeplink: DeeplinkModel) {
        // The result is handled by handlePaymentCallback, which only acts on RESULT_OK.
        deeplinkRouteLauncher?.launch(
            DeeplinkHelper.getDeeplinkIntent(
                requireContext(),
                deeplink
            )
        )
    }

    override fun onLiveClassDeeplink(deeplink: DeeplinkModel) {
        // liveClassLauncher calls onLiveClassEnd on any result, including a cancel.
        liveClassLauncher?.launch(
            DeeplinkHelper.getDeeplinkIntent(
                requireContext(),
                deeplink
            )
        )
    }

    override fun onDeeplinkNavigate(deeplink: DeeplinkModel) {
        // Opens without a launcher, so the page gets no callback when that screen closes.
        DeeplinkHelper.openDeeplink(
            requireContext(),
            deeplink
        )
    }

    override fun onPaymentDeeplink(deeplinkModel: DeeplinkModel) {
        val intent = DeeplinkHelper.getDeeplinkIntent(
            requireContext(),
            deeplinkModel
        )
        // Only the "UTIL_PAYMENTS_V2" screen reports through onPaymentUpdated; every other screen
        // reports through onMobileUpdate.
        if (deeplinkModel.screen == "UTIL_PAYMENTS_V2") {
            utilPaymentLauncher?.launch(intent)
        } else {
            paymentLauncher?.launch(intent)
        }
    }

    override fun onAudioRequested(request: PermissionRequest) {
        // Grants microphone capture at once when RECORD_AUDIO is held; otherwise asks with code
        // 1022. The request is stored in both cases so onPermissionResult can settle it.
        if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        } else {
            val permissionsRequired =
                ErrorLogger.getPermissionEnumsList(Manifest.permission.RECORD_AUDIO)
            requestPermission(
                PermissionResult.Request(
                    1022,
                    permissionsRequired
                )
            )
        }
        permissionRequest = request
    }

    override fun onCameraRequested(request: PermissionRequest) {
        // Same pattern as audio, with CAMERA, video capture and code 1023.
        if (hasPermission(Manifest.permission.CAMERA)) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            val permissionsRequired =
                ErrorLogger.getPermissionEnumsList(Manifest.permission.CAMERA)
            requestPermission(
                PermissionResult.Request(
                    1023,
                    permissionsRequired
                )
            )
        }
        permissionRequest = request

    }

    override fun onCameraAndAudioRequested(request: PermissionRequest) {
        // Both permissions must be held for an immediate grant; if either is missing, both are
        // requested together under code 1021.
        if (hasPermission(Manifest.permission.RECORD_AUDIO) && hasPermission(Manifest.permission.CAMERA)) {
            request.grant(
                arrayOf(
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE
                )
            )
        } else {
            val permissionsRequired =
                ErrorLogger.getPermissionEnumsList(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA
                )
            requestPermission(
                PermissionResult.Request(
                    1021,
                    permissionsRequired
                )
            )
        }
        permissionRequest = request
    }

    override fun onLoadingChanged(show: Boolean) {
        binding?.progressBar?.let {
            if (show)
                it.show()
            else
                it.hide()
        }
    }

    override fun onRefreshNeeded() {
        viewModel?.refreshData()
    }


    override fun onWebIntent(webIntent: Intent) {
        // An intent with no matching activity is dropped, so startActivity never throws
        // ActivityNotFoundException here.
        if (webIntent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(webIntent)
        }
    }


    override fun onFetchDefaultState() {
        // Sends the stored state to the page as {"stateSelected": …}, placed between single
        // quotes.
        loadOnWebView(
            "javascript:fetchDefaultState('" + JsonObject().apply {
                addProperty(
                    "stateSelected",
                    viewModel?.dataManager?.selectedState
                )
            } + "')"
        )
    }

    override fun onStateSelected(state: String) {
        viewModel?.dataManager?.setState(state)
    }

    override fun onUserStateChanged() {
        viewModel?.updateState(true)
    }

    override fun close() {
        // Finishes the host activity with RESULT_OK and no data.
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    override fun onActivityResultFinish(resultData: Bundle) {
        // Finishes with RESULT_OK and the page's bundle under "data" for the caller.
        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("data", resultData));
        activity?.finish();
    }

    override fun onShowFileChooser(params: WebChromeClient.FileChooserParams?) {
        // MODE_OPEN_MULTIPLE sets EXTRA_ALLOW_MULTIPLE. The pick returns through
        // fileChooserLauncher to handleFileChooserActivityResult.
        val intent = params?.createIntent()
        intent?.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        )
        fileChooserLauncher?.launch(
            Intent.createChooser(
                intent,
                getString(R.string.select_file)
            )
        )
    }


    override fun setFullscreen(fullscreen: Boolean) {
        val attrs = activity?.window?.attributes
        // Does nothing when there is no activity window. Entering adds the fullscreen and
        // keep-screen-on flags, forces landscape and hides the system bars in sticky immersive
        // mode. Leaving reverses those changes and hands orientation back to the user setting.
        if (attrs != null) {
            if (fullscreen) {
                attrs.flags = attrs.flags or
                        WindowManager.LayoutParams.FLAG_FULLSCREEN or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                // Assigning the attributes back is what makes the window apply the changed flags.
                activity?.window?.attributes = attrs
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                activity?.window?.decorView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                // Only these two bits are cleared, so other flags such as FLAG_SECURE survive. For
                // example, flags 0x2480 (secure, fullscreen, keep on) become 0x2000.
                attrs.flags = attrs.flags and
                        WindowManager.LayoutParams.FLAG_FULLSCREEN.inv() and
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                activity?.window?.attributes = attrs
                activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }
        }

    }

    override fun onFileDownloadProgressUpdate(
        id: Int,
        url: String?,
        status: Int,
        progress: Int
    ) {
        // With no view model, toString on null gives the text null, which the page then receives
        // as a quoted string.
        val downloadUpdate = viewModel?.getProgressJson(id, url, status, progress).toString()
        // Passed as a quoted JS literal from toJsStringLiteral, so quotes or backslashes in the
        // URL cannot end the string early.
        loadOnWebView("javascript:onFileDownloadProgress(${toJsStringLiteral(downloadUpdate)})")
    }

    override fun onPermissionResult(permission: PermissionResult) {
        super.onPermissionResult(permission)
        // Each code matches the request that set it: 1021 camera and audio, 1022 audio, 1023
        // camera, 1024 storage.
        when (permission) {
            is PermissionResult.Request -> {
                when (permission.code) {
                    1021 -> {
                        permissionRequest?.let {
                            when {
                                hasPermission(Manifest.permission.CAMERA) && hasPermission(
                                    Manifest.permission.RECORD_AUDIO
                                ) -> {
                                    // Grants every resource the page asked for in that request.
                                    // The narrower branches below grant only the capture type
                                    // whose permission is held.
                                    it.grant(it.resources)
                                }

                                hasPermission(Manifest.permission.CAMERA) -> {
                                    it.grant(
                                        arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                                    )
                                }

                                hasPermission(Manifest.permission.RECORD_AUDIO) -> {
                                    it.grant(
                                        arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                                    )
                                }

                                else -> {
                                    it.deny()
                                }
                            }
                        }
                    }

                    1022 -> {
                        permissionRequest?.let {
                            when {
                                hasPermission(Manifest.permission.RECORD_AUDIO) -> {
                                    // Grants every resource named in the pending request once
                                    // RECORD_AUDIO is held; otherwise the request is denied.
                                    it.grant(it.resources)
                                }

                                else -> {
                                    it.deny()
                                }
                            }
                        }
                    }

                    1023 -> {
                        permissionRequest?.let {
                            when {
                                hasPermission(Manifest.permission.CAMERA) -> {
                                    it.grant(it.resources)
                                }

                                else -> {
                                    it.deny()
                                }
                            }
                        }
                    }

                    1024 -> {
                        val jsonObject = JsonObject().apply {
                            addProperty("type", "STORAGE")
                            addProperty(
                                "hasPermission",
                                permission.isGranted()
                            )
                        }
                        // Uses the outcome carried in the result rather than re-checking
                        // hasPermission, and always answers through onRequestPermissionUpdate.
                        loadOnWebView("javascript:onRequestPermissionUpdate('$jsonObject')")
                    }
                }
            }
        }
    }


    /**
     * Must run during onCreate. Each launcher maps its result to one page function: the file
     * chooser feeds the chrome client callbacks, deeplinks and payments call onMobileUpdate,
     * utility payments call onPaymentUpdated, the player calls onPlayerClose, tests call
     * onTestAttempted, routes go through handlePaymentCallback and live classes call
     * onLiveClassEnd.
     */
    fun registerResultLaunchers() {
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            handleFileChooserActivityResult(result)
        }
        deeplinkLauncher =
            registerForActivityResult(MobileUpdateContract()) { data: JsonObject? ->
                if (data != null)
                    loadOnWebView("javascript:onMobileUpdate('$data')")
            }

        paymentLauncher = registerForActivityResult(PaymentUpdateContract()) { data: JsonObject? ->
            if (data != null)
                loadOnWebView("javascript:onMobileUpdate('$data')")
        }
        utilPaymentLauncher = registerForActivityResult(
            PaymentUpdateContract(),
        ) { data: JsonObject? ->
            if (data != null)
                loadOnWebView("javascript:onPaymentUpdated('$data')")
        }

        playerLauncher = registerForActivityResult(PlayerCloseContract()
        ) { data: JsonObject? ->
            if (data != null)
                loadOnWebView("javascript:onPlayerClose('$data')")
        }

        testLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { data: ActivityResult? ->
                if (data != null)
                    loadOnWebView("javascript:onTestAttempted()")
            }

        deeplinkRouteLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            handlePaymentCallback(result)
        }
        liveClassLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            loadOnWebView("javascript:onLiveClassEnd()")
        }
    }

    private fun handleFileChooserActivityResult(result: ActivityResult) {
        val intent = result.data
        // The URI is kept only for RESULT_OK with data; a cancel or an empty result gives null.
        val uri: Uri? = if (intent?.data != null && result.resultCode == Activity.RESULT_OK) {
            result.data?.data
        } else {
            null
        }
        when {
            // A pending multi-URI callback goes through handleFileChooserResult with code 101.
            // Otherwise the single-URI upload callback receives the URI and is cleared; with
            // neither set, the result is dropped.
            chromeClientHelper?.fileChooserCallback != null -> {
                handleFileChooserResult(
                    101,
                    result.resultCode,
                    result.data
                )
            }

            chromeClientHelper?.fileUploadCallback != null -> {
                chromeClientHelper?.fileUploadCallback?.onReceiveValue(uri)
                chromeClientHelper?.fileUploadCallback = null
            }
        }
    }

    private fun handlePaymentCallback(result: ActivityResult) {
        // Only RESULT_OK reaches the page; a cancelled screen sends nothing.
        if (result.resultCode == Activity.RESULT_OK) {
            val action = result.data?.getStringExtra("WEB_VIEW_CALLBACK")
            // For example, INSTALLMENT_PAYMENT_SUCCESS sends
            // onWebviewQuit('{"WEB_VIEW_CALLBACK":"INSTALLMENT_PAYMENT_SUCCESS","paymentStatus":"INSTALLMENT_PAYMENT_SUCCESS"}').
            // The reload action passes its extra as an escaped literal, and any other action, a
            // missing one included, calls onWebviewQuit with no argument.
            when (action) {
                "INSTALLMENT_PAYMENT_SUCCESS", "INSTALLMENT_PAYMENT_FAILURE" -> loadOnWebView(
                    "javascript:onWebviewQuit('${
                        JsonObject().apply {
                            addProperty("WEB_VIEW_CALLBACK", action)
                            addProperty(
                                "paymentStatus",
                                action
                            )
                        }
                    }')"
                )

                "INTERNATIONAL_RELOAD_SCREEN" ->
                    loadOnWebView("javascript:onInternationalReloadScreen(${toJsStringLiteral(result.data?.getStringExtra("PARAM_WEB_VIEW_CALLBACK_DATA"))})")

                else -> loadOnWebView("javascript:onWebviewQuit()")
            }
        }
    }


    fun observeViewModel() {
        viewModel?.apply {
            // Observers use the fragment rather than viewLifecycleOwner as owner, so they stay
            // active until onDestroy. The token callback sends the view model's accessToken
            // property, not the emitted value, and only when the emitted value is non-null.
            accessTokenLiveData?.observe(this@StoreCommonWebViewFragment) { accessTokenRefresh ->
                if (accessTokenRefresh != null) {
                    loadOnWebView("javascript:onRefreshAccessToken('${accessToken}')")
                }
            }
            downloadJsonLiveData?.observe(this@StoreCommonWebViewFragment) { downloadJson ->
                onFileDownloadProgressJson(downloadJson)
            }
            offlineListLiveData?.observe(this@StoreCommonWebViewFragment) { offlineListJson ->
                onOfflineListUpdated(offlineListJson)
            }
        }
    }

    private fun toJsStringLiteral(value: String?): String {
        return Gson().toJson(value.toString()).replace("%", "\\u0025")
    }

    fun loadOnWebView(url: String?) {
        // Lets callers on background threads, such as JavaScript interface methods, reach the
        // WebView, which must be used on the main thread. The coroutine is cancelled with the
        // fragment's lifecycle, and a null binding makes it a no-op.
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.webView?.loadUrl(url)
        }
    }

    private fun onOfflineListUpdated(offlineListJson: JsonArray?) {
        // A null list is ignored; otherwise the array is wrapped under offlineDownloadedItemList
        // and sent as an escaped literal.
        if (offlineListJson != null) {
            val responseJson = JsonObject().apply {
                add(
                    "offlineDownloadedItemList",
                    offlineListJson
                )
            }
            loadOnWebView("javascript:onOfflineDownloadListUpdate(${toJsStringLiteral(responseJson.toString())})")
        }
    }

    private fun onFileDownloadProgressJson(downloadJson: JsonObject?) {
        if (downloadJson != null) {
            // Prints every payload to standard output before sending it to the page.
            println(downloadJson)
            loadOnWebView("javascript:onFileDownloadProgress(${toJsStringLiteral(downloadJson.toString())})")
        }
    }

    fun setupWebView() {
        // Needs the inflated binding, since the chrome client receives the error, progress and
        // WebView views when it is built. Its listeners are attached before it is set on the
        // WebView.
        chromeClientHelper = CustomWebChromeClient(
            binding?.errorView,
            binding?.errorLayout,
            binding?.progressBar,
            binding?.webView
        )

        chromeClientHelper?.setFileChooserListener(this)
        chromeClientHelper?.setPermissionListener(this)
        chromeClientHelper?.setProgressListener(this)
        binding?.webView?.webChromeClient = chromeClientHelper
        // This static switch applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false)
        binding?.webView?.settings?.apply {
            useWideViewPort = true
            domStorageEnabled = true
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            allowFileAccess = true
            allowContentAccess = true
            // Blocks http subresources on an https page.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Replaces the whole default user agent with this exact text, which is what the page
            // sees.
            userAgentString = "Mobile-Android"
            setRenderPriority(
                WebSettings.RenderPriority.HIGH
            )
        }
        binding?.webView?.setLayerType(
            View.LAYER_TYPE_HARDWARE,
            null
        )

        binding?.webView?.webViewClient = CustomWebViewClient(this)
        // The page is loaded here, before the "mobile" interface is added below.
        binding?.webView?.loadUrl(webViewUrl)
        binding?.webView?.isLongClickable = false
        // The bridge gets this fragment as its callbacks and the shared view model; page scripts
        // reach it under the name mobile.
        binding?.webView?.addJavascriptInterface(
            WebViewJSBridge(this, viewModel),
            "mobile"
        )
    }

    /**
     * Builds the URI array for the chrome client's pending callback. clipData, filled for multiple
     * selections, wins over the single data string. For example, three picked files give itemCount
     * 3 and an array of three URIs. A cancel or an empty result delivers null, which WebView
     * treats as a cancelled chooser.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun handleFileChooserResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        chromeClientHelper?.apply {
            // 101 is the file chooser request code
            if (requestCode == 101 && fileChooserCallback != null) {
                var results: Array<Uri>? = null
                if (resultCode == Activity.RESULT_OK) {
                    intent?.let {
                        val dataString = it.dataString
                        val clipData = it.clipData
                        results = if (clipData != null) {
                            val itemCount = clipData.itemCount
                            Array(itemCount) { i -> clipData.getItemAt(i).uri }
                        } else {
                            dataString?.let { arrayOf(Uri.parse(dataString)) }
                        }
                    }
                }

                fileChooserCallback?.onReceiveValue(results)

                // Cleared after one answer, because WebView expects exactly one onReceiveValue per
                // chooser before it opens another.
                fileChooserCallback = null
            }
        }

    }

}
