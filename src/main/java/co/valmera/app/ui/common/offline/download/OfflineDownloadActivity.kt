/*
 * Lists downloaded offline courses in a two-column grid, with a debounced text filter,
 * pull-to-refresh and a storage usage sheet. The injected OfflinePresenter loads sections on every
 * resume, on pull-to-refresh and after a child screen returns RESULT_OK. It answers through
 * onSectionsLoaded, which feeds OfflineCoursesAdapter and switches between the list and an empty
 * state. Typed text flows through a BehaviorSubject, is debounced, and reaches the adapter's
 * filter. The filter's listener reports the filtered count so a not-found view can replace the
 * list. Tapping a course opens OfflineDownloadFilesActivity for that course name.
 */
package co.valmera.app.ui.common.offline.download

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import co.valmera.app.data.model.offline.ContentSection
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.ui.common.offline.downloads.OfflineCoursesAdapter
import co.valmera.app.ui.common.offline.content.OfflineDownloadsView
import co.valmera.app.ui.common.offline.content.OfflinePresenter
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.utils.ErrorLogger

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.inject.Inject

class OfflineDownloadActivity : BaseActivity(), OfflineDownloadsView {

    @Inject
    lateinit var presenter: OfflinePresenter<OfflineDownloadsView>

    /**
     * Created in onCreate after setupSearch has run, so filter calls reach it through a nullable
     * reference.
     */
    var adapter: OfflineCoursesAdapter? = null

    /**
     * Bound in setupSearch and used by onSectionsLoaded and onRefresh, so setupSearch has to run
     * before sections arrive or a refresh fires.
     */
    lateinit var commonSearchNewUiLayout: ConstraintLayout
    lateinit var etSearch: AppCompatEditText
    /**
     * Receives each trimmed query from the TextWatcher; the subscription on it is disposed in
     * onDestroy through searchDisposable.
     */
    private var searchSubject: BehaviorSubject<String>? = null
    private var searchDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The caller reloads on RESULT_OK, which must be set before finish to reach it.
        setResult(Activity.RESULT_OK)
        setContentView(R.layout.activity_offline_download)

        setupToolbar()
        injectDependencies()
        setupSearch()
        adapter = OfflineCoursesAdapter(this, ArrayList(), ArrayList(), object : OfflineCoursesAdapter.Listener {
            // Zero matches shows the not-found view and hides the list. A query matching 2 courses
            // does the reverse.
            override fun onFilteredCountChanged(itemCount: Int) {
                findViewById<View>(R.id.ll_download_content_not_found).visibility = ViewUtils.toVisibility(itemCount <= 0)
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).visibility = ViewUtils.toVisibility(itemCount > 0)
            }

            override fun onCourseClick(contentSection: ContentSection) {
                val intent = Intent(this@OfflineDownloadActivity, OfflineDownloadFilesActivity::class.java)
                // The course name extra is added only when the section has one.
                if (contentSection.getCourseName() != null) intent.putExtra("PARAM_COURSE_NAME", contentSection.getCourseName())
                startActivity(intent)
            }
        })
        // Two columns per row.
        val layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.offline_download_recyclerview).run {
            this.layoutManager = layoutManager
            this.adapter = this@OfflineDownloadActivity.adapter
        }
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.setOnRefreshListener {
            onRefresh(this)
        }
    }

    /**
     * Clearing the search text fires the TextWatcher, which pushes an empty query, so the filter
     * resets after the debounce. The refresh spinner is stopped straight away.
     */
    private fun onRefresh(activity: OfflineDownloadActivity) {
        hideKeyboard()
        etSearch.text?.clear()
        activity.loadCourses()
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setTitle(getString(R.string.offline_downloads))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * An empty list shows the empty state and hides the content, search box, margin and refresh
     * layout; any sections reverse all of these.
     */
    override fun onSectionsLoaded(list: ArrayList<ContentSection>) {
        findViewById<RelativeLayout>(R.id.rv_content)?.visibility = ViewUtils.toVisibility(list.size > 0)
        findViewById<LinearLayout>(R.id.ll_empty_state)?.visibility = ViewUtils.toVisibility(list.size <= 0)
        commonSearchNewUiLayout.visibility = ViewUtils.toVisibility(list.size > 0)
        findViewById<View>(R.id.view_empty_margin)?.visibility = ViewUtils.toVisibility(list.size > 0)

        adapter?.updateCourses(list)
        supportActionBar?.run {
            val title = getString(R.string.my_downloads_with_size)
            // The title counts files, not sections: sections with 3 and 5 files give 8.
            val sizeTotal = list.sumBy { section -> section.getFileCount() }
            this.setTitle(String.format(title, sizeTotal))
        }
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.visibility = ViewUtils.toVisibility(list.size > 0)
    }

    private fun setupSearch() {
        // These ids come from the co.valmera.eca resources, not this app's R.
        commonSearchNewUiLayout = findViewById(co.valmera.eca.R.id.layout_search_container)
        etSearch = findViewById(co.valmera.eca.R.id.et_search)
        etSearch.hint = getString(R.string.search_courses)

        // Stays hidden until onSectionsLoaded receives at least one section.
        commonSearchNewUiLayout.visibility = View.GONE

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Any edit hides the tv_msg view.
                findViewById<TextView>(R.id.tv_msg).visibility = View.GONE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The query is trimmed, so " math " filters as "math".
                searchSubject?.onNext(s.toString().trim())
            }
        })
        searchSubject = BehaviorSubject.create()
        // Filter the list only after typing has paused
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
                    // Typing "bio" in quick keystrokes yields one filter call with "bio", 750 ms
                    // after the last key. Results are observed on the main thread because the
                    // filter updates views. An error is only printed, and it ends the
                    // subscription.
                    applySearchFilter(this,it)
                }) { t: Throwable -> logError(t) }
    }

    private fun logError(t: Throwable) = t.printStackTrace()

    private fun applySearchFilter(activity: OfflineDownloadActivity, query: String?) {
        // Null and empty queries are both passed to the filter as the empty string.
        activity.adapter?.filter?.filter(if (query.isNullOrEmpty()) "" else query)
    }

    override fun showLoading() {
        // The null check covers a layout without the refresh view.
        if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout) != null)
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
    }

    override fun hideLoading() {
        if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout) != null)
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    /**
     * This screen shows only sections, so per-file results are ignored.
     */
    override fun onContentsLoaded(files: ArrayList<OfflineContent>) { }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK with any request code triggers a reload.
        if (resultCode == Activity.RESULT_OK) loadCourses()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        // Locale.ROOT keeps the upper-casing independent of the device language.
        menu.findItem(R.id.option_1).title = getString(R.string.storage).toUpperCase(Locale.ROOT)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing keeps pending debounced queries from reaching a destroyed activity.
        searchDisposable?.dispose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> onBackPressed()
            item.itemId == R.id.option_1 -> showStorageDialog()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showStorageDialog() {
        val dialog = BottomSheetDialog(this)
        val dialogView: View = layoutInflater.inflate(R.layout.layout_storage_usage, null)
        val btnDone = dialogView.findViewById<TextView>(R.id.btn_done)
        val ivClose = dialogView.findViewById<ImageView>(R.id.iv_close)
        val tvVideoStorage = dialogView.findViewById<TextView>(R.id.tv_video_storage)
        val pbStorage = dialogView.findViewById<ProgressBar>(R.id.pb_storage)
        val tvUnusedStorage = dialogView.findViewById<TextView>(R.id.tv_unused_storage)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_content)

        tvVideoStorage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_storage, 0, 0, 0)
        tvUnusedStorage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_storage_unused, 0, 0, 0)

        try {
            // Percent used is used storage times 100 divided by available storage. For example,
            // 250 used with 1000 available gives 25. An ArithmeticException from the division is
            // printed and dismisses the dialog.
            pbStorage.progress = ((application as ValmeraApplication).getOfflineStorageUsed() * 100 / ErrorLogger.getAvailableStorage()).toInt()
        } catch (e: ArithmeticException) {
            e.printStackTrace()
            dialog.dismiss()
        }

        // Both storage labels go through ErrorLogger.formatSize, and the download limit text
        // reuses the available figure.
        tvVideoStorage.text = String.format(getString(R.string.storage_used), ErrorLogger.formatSize((application as ValmeraApplication).getOfflineStorageUsed()))
        tvUnusedStorage.text = String.format(getString(R.string.available_storage), ErrorLogger.formatSize(ErrorLogger.getAvailableStorage()))
        tvContent.text = String.format(getString(R.string.you_can_download_content_upto), ErrorLogger.formatSize(ErrorLogger.getAvailableStorage()))

        btnDone.setOnClickListener { dialog.dismiss() }
        ivClose.setOnClickListener { dialog.dismiss() }

        dialog.setContentView(dialogView)
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including right after onCreate, so the list refreshes when the
        // user returns from the files screen.
        presenter.loadDownloadedCourses()
    }

    /**
     * Same call as onResume; used by pull-to-refresh and onActivityResult.
     */
    private fun loadCourses() = presenter.loadDownloadedCourses()

}
