/*
 * Lists offline downloads, optionally for one course, and lets the user open, download, remove,
 * search and sort them. The presenter loads content records through fetchContents and answers in
 * onContentsLoaded, which pairs each record with the download helper's state and hands the result
 * to the adapter. Adapter callbacks open files, start downloads or ask to remove items, and a
 * removal asks the presenter to delete the record. Event-bus messages update one row or reload the
 * list, a debounced text stream filters the adapter, and a bottom sheet reorders it. onCreate
 * injects and attaches the presenter and sets the helper and adapter before the first fetch,
 * because the load callback uses all of them.
 */
package co.valmera.app.ui.common.offline.download

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.data.model.offline.ContentSection
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.content.OfflineContentAdapter
import co.valmera.app.ui.common.offline.content.OfflineDownloadsView
import co.valmera.app.ui.common.offline.content.OfflinePresenter
import co.valmera.app.ui.common.offline.manager.DownloadHelper
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.utils.UiUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.utils.listeners.ConfirmListener
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.FileUtils
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Acts as the presenter's view. refresh() is its one entry point for reloading, used by swipe,
 * events, activity results and the presenter contract.
 */
class OfflineDownloadFilesActivity : BaseActivity(), OfflineDownloadsView , DownloadHelper.DownloadHelperListener{
    @Inject
    lateinit var presenter: OfflinePresenter<OfflineDownloadsView>

    /**
     * Set only when the launching intent carries PARAM_COURSE_NAME. It is passed unchanged to
     * every fetchContents and deleteContent call, and it becomes the toolbar title.
     */
    private var courseName: String ?=null

    /**
     * Holds the checked radio button's view id, not the 0 to 3 sort type sent to the adapter. This
     * lets the sheet show the same button when it reopens.
     */
    private var sortOption : Int = 0

    /**
     * Fed on each keystroke by the text watcher. The subscription below debounces it, so only the
     * latest text is filtered.
     */
    private var searchSubject: BehaviorSubject<String>? = null
    private var searchSubscription: Disposable?=null
    lateinit var commonSearchNewUiLayout: ConstraintLayout
    lateinit var etSearch: AppCompatEditText
    private var downloadHelper: DownloadHelper? = null
    private var downloadManager: DownloadManager? = null

    private var adapter : OfflineContentAdapter? = null
    private var compositeDisposable: CompositeDisposable?=null

    /**
     * Keyed by content id and rebuilt from scratch on every load. A repeated id keeps only its
     * last record.
     */
    private var contentMap:HashMap<String,OfflineContent> = HashMap()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The caller reloads on RESULT_OK, which must be set before finish to reach it.
        setResult(RESULT_OK)
        setContentView(R.layout.activity_offline_download_files)
        initToolbar()
        initData()
        initSearch()
        // Both must be set before the first load, because onContentsLoaded reads the helper and
        // removal uses the manager.
        downloadHelper = (application as ValmeraApplication).getDownloadHelper()
        downloadManager = (application as ValmeraApplication).getDownloadManager()
        compositeDisposable = CompositeDisposable()
        adapter = OfflineContentAdapter(ArrayList(),  arrayListOf(), object : OfflineContentAdapter.AdapterListener{
            override fun onFileClicked(content: OfflineContent) {
                val docFile = File((content.filePath))
                if (docFile.exists()) {
                    if (UiUtils.isPdf(content.format))
                        startActivity(
                            Intent(
                                this@OfflineDownloadFilesActivity,
                                PdfViewerActivity::class.java
                            ).putExtra("PARAM_DOC_NAME", content.name)
                                .putExtra("PARAM_DOC_DESCRIPTION", content.description)
                                .putExtra("PARAM_DOC_FILE", content.filePath)
                        )
                    else
                        FileUtils.openFile(this@OfflineDownloadFilesActivity, docFile)
                }
                else{
                    // A record whose file is gone from disk is deleted instead of opened, and the
                    // user is told why.
                    presenter.deleteContent(content.id, courseName)
                    showToast(getString(R.string.file_missing_error))
                }
            }

            override fun onDownloadClicked(content: OfflineContent) {
               // Queued, downloading and the status -1 ignore taps. Failed or completed items
               // offer removal, and every other status starts a download.
               when(content.status){
                   Download.STATE_QUEUED, -1, Download.STATE_DOWNLOADING -> {
                       // no action while in these states
                   }
                   Download.STATE_FAILED, Download.STATE_COMPLETED -> {
                       showRemoveDialog(content)
                   }
                   else -> {
                        val renderersFactory : RenderersFactory = (application as ValmeraApplication).buildRenderersFactory(true)
                       // Starts an HLS download keyed by the content id. content.host must parse
                       // as an Int, or toInt throws.
                       downloadHelper?.startDownload(supportFragmentManager, content.name, Uri.parse(content.url),".m3u8", renderersFactory, false, content.host.toInt(),content.id)
                   }
               }
            }

            override fun onCountChanged(count: Int) {
                // Zero or fewer items shows the empty state and hides the list.
                findViewById<View>(R.id.ll_empty_state).visibility = UiUtils.getVisibility(count <= 0)
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).visibility = UiUtils.getVisibility(count > 0)
            }

            override fun onVideoClicked(content: OfflineContent) {
                presenter.onContentOpened(content)
                // Request code 112 has no special case; onActivityResult reloads on any RESULT_OK.
                startActivityForResult(ExoPlayerActivity.createIntent(this@OfflineDownloadFilesActivity, content),112)
            }
        })
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.offline_download_files_recyclerview).apply {
            this.layoutManager = layoutManager
            this.addItemDecoration(DividerItemDecoration(this@OfflineDownloadFilesActivity, LinearLayoutManager.VERTICAL))
            this.adapter = this@OfflineDownloadFilesActivity.adapter
        }
        // Status events with a null id are dropped, and update events reload the whole list. An
        // error ends this subscription for the rest of the activity's life, so later events are
        // not received.
        compositeDisposable?.add(
            (applicationContext as ValmeraApplication).getEventBus().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ socketEvent ->
                    when (socketEvent) {
                        is DownloadSocketEvent -> {
                            socketEvent.id?.let {
                                this@OfflineDownloadFilesActivity.adapter?.updateStatus(
                                it,
                                socketEvent.status
                            ) }
                        }
                        is DownloadUpdateSocketEvent -> {
                            refresh()

                        }

                    }


                },
                    {
                        Log.d("sdf", it.message.toString())
                    }))
        // Runs after the adapter, helper and event subscription exist, so the result can be
        // applied at once.
        presenter.fetchContents(courseName)
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setOnRefreshListener {
                refresh()
                // The swipe spinner is cleared right away; showLoading and hideLoading drive it
                // while the presenter loads.
                isRefreshing = false
            }
        }
        findViewById<TextView>(R.id.tv_sort).apply {
            setOnClickListener {
                showSortBottomSheet()
            }
        }
    }

    fun initData() {
        // Injection has to come first, because presenter is lateinit and is used just after.
        getActivityComponent().inject(this)
        presenter.onAttach(this)
        if (intent.hasExtra(PARAM_COURSE_NAME)) {
            courseName = intent.getStringExtra(PARAM_COURSE_NAME)
        }
    }

    fun initSearch() {
        commonSearchNewUiLayout = findViewById(co.valmera.eca.R.id.layout_search_container)
        etSearch = findViewById(co.valmera.eca.R.id.et_search)
        etSearch.setHint(getString(R.string.search_content))

        findViewById<View>(R.id.view_empty_margin).visibility = View.VISIBLE

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The text is trimmed, so typing only spaces sends "" and reaches the same filter
                // as clearing the field.
                searchSubject?.onNext(s.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        searchSubject = BehaviorSubject.create()
        // Debounce waits for 750 ms of quiet. Typing "abc" quickly therefore filters once with
        // "abc", not three times.
        searchSubscription = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                    searchKeyWord ->
                if (searchKeyWord == "") {
                    adapter?.filter?.filter("")
                } else {
                    adapter?.filter?.filter(searchKeyWord)
                }
            }, {
                it.printStackTrace()
            })

    }

    fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = this.getString(R.string.offline_downloads)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.tv_sort).setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_sort_white,
            0,
            0,
            0
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun showLoading() {
        // The lookup is checked for null first, so this does nothing when the layout lacks the
        // refresh view.
        if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout) != null) findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
    }

    override fun hideLoading() {
        if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout) != null) findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    /**
     * Only records with a tracked download or of document type are shown. Each record's URL is
     * parsed and compared with every download key. For example, video A with a download, video B
     * without one and document C give a map of A and C, and the count reads "(2)".
     */
    override fun onContentsLoaded(contents: ArrayList<OfflineContent>) {
        contentMap.clear()
        for(content: OfflineContent in contents) {
            val downloads = downloadHelper?.getDownloads()
            if(downloads != null) {
                for (entry in downloads) {
                    if (entry.key == Uri.parse(content.url)) {
                        content.setDownload(entry.value)
                        // A document that also has a download is stored here and again below under
                        // the same id, so it appears once.
                        contentMap[content.id] = content
                    }
                }
            }
            if(content.type == AppConstants.ContentType.DOCUMENT.value.toString())
                    contentMap[content.id] = content
        }
        if(contentMap.isEmpty())
            // An empty map closes the screen, even if contents was not empty. finish does not
            // return, so the rest of this method still runs.
            finish()
        if (intent.hasExtra(PARAM_COURSE_NAME)) {
            supportActionBar?.title = courseName

        } else {
            supportActionBar?.title = getString(R.string.offline_downloads)

        }
        adapter?.setData(contentMap)

        findViewById<TextView>(R.id.tv_count).text = "(" + contentMap.size + ")"
        // These four visibilities depend on the raw contents size, not on how many entries reached
        // the map.
        findViewById<View>(R.id.view_empty_margin).visibility = UiUtils.getVisibility(contents.size > 0)
        findViewById<View>(R.id.ll_empty_state).visibility = UiUtils.getVisibility(contents.size <= 0)
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).visibility = UiUtils.getVisibility(contents.size > 0)
        commonSearchNewUiLayout.visibility = UiUtils.getVisibility(contents.size > 0)
    }

    override fun onSectionsLoaded(list: ArrayList<ContentSection>) {
    }
    /**
     * Any RESULT_OK from a started activity reloads the list, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == RESULT_OK) {
            refresh()
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        // Both subscriptions are disposed here. The search one is kept apart because it is not in
        // compositeDisposable.
        compositeDisposable?.dispose()
        searchSubscription?.dispose()
    }

    fun showRemoveDialog(content : OfflineContent){
        val confirmDialog = ConfirmDialog.newInstance(
            getString(R.string.cancel_caps),
            getString(R.string.yes_remove),
            getString(R.string.are_you_sure_wanna_remove_this_content_from_offline_downloads),
            null
        )
        confirmDialog.setListener(RemoveConfirmListener(confirmDialog, content,this))
        confirmDialog.show(supportFragmentManager,"DD")
    }

    /**
     * A nested class, not an inner one, so it reaches the activity's private manager, presenter
     * and courseName through the activity passed in.
     */
    class RemoveConfirmListener(
        private val dialog: ConfirmDialog,
        private val content: OfflineContent,
        private val activity: OfflineDownloadFilesActivity
    ) : ConfirmListener{

        override fun onConfirm() {
            // Documents are removed by deleting their file, and the result of delete is ignored.
            // Other content is removed from the download manager, using its URL as the download
            // id.
            if (content.type == AppConstants.ContentType.DOCUMENT.value.toString()) {
                val file = File(content.filePath)
                file.delete()
            } else {
                activity.downloadManager?.removeDownload(content.url)
            }
            // The record is deleted on both paths, whether or not the file or download removal
            // worked.
            activity.presenter.deleteContent(content.id, activity.courseName)
            dialog.dismiss()
        }

        override fun onCancel() {
            dialog.dismiss()
        }
    }


    override fun refresh() {
    // Reloads with the same course filter. The result comes back through onContentsLoaded, which
    // rebuilds the whole map.
    presenter.fetchContents(courseName)
    }

    fun showSortBottomSheet() {
        val sortBottomSheet = BottomSheetDialog(this)


        val sortView = layoutInflater.inflate(R.layout.layout_sort, null)
        val applyChanges = sortView.findViewById<Button>(R.id.b_apply)
        val viewClose = sortView.findViewById<ImageView>(R.id.iv_close)
        val radioGroup = sortView.findViewById<RadioGroup>(R.id.radio_group)
        // The sheet opens with the sort in force; only Apply sorts, so closing changes nothing.
        radioGroup.check(sortOption)
        var sortType = 0

        applyChanges.setOnClickListener {

            sortOption = radioGroup.checkedRadioButtonId
            // Maps the checked button to a sort type: one is 1, two is 2, three is 3, and anything
            // else, including no selection, is 0.
            sortType = when(sortOption){
                R.id.radio_btn_one -> { 1

                }
                R.id.radio_btn_two -> { 2
                }
                R.id.radio_btn_three -> { 3
                }
                else -> 0
            }
            adapter?.sort(sortType)
            sortBottomSheet.dismiss()

        }

        viewClose.setOnClickListener { sortBottomSheet.dismiss() }
        sortBottomSheet.setContentView(sortView)
        sortBottomSheet.show()
    }

    companion object{
        /**
         * Intent extra key. Its presence decides both the course filter and the toolbar title.
         */
        const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"
    }
}
