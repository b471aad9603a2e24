/*
 * Shows a paged, searchable list of a course's faculties and lets the user add faculty from
 * recommendations or contacts, or remove them, each after a confirmation dialog. The view model
 * fetches pages by course id and sends results through three LiveData streams, one for the list,
 * one for adds and one for removals. The activity observes those streams and feeds list pages into
 * the adapters. A successful add or contacts import triggers a reload from the first page. A
 * reload from the start marks the data as changed, so going back then returns RESULT_OK to the
 * caller.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.videostore.overview.faculty.AllFacultiesModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyAddedResponseModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionModel
import co.valmera.app.data.model.videostore.overview.faculty.RecommendedFacultyModel
import co.valmera.app.data.model.videostore.overview.faculty.UpdateFacultyModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions.StoreFacultyPermissionActivity
import co.valmera.app.ui.common.videostore.viewmodel.StoreFacultiesViewModel
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.activity_store_faculties.*
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as the listener for both adapters, so remove clicks on the faculty list and add clicks on
 * recommended faculties come back here.
 */
class StoreFacultiesActivity : BaseActivity(), StoreFacultiesAdapter.FacultyListener,
    RecommendedFacultiesAdapter.RecommendedFacultyListener {

    private lateinit var viewModel: StoreFacultiesViewModel
    private lateinit var storeFacultiesAdapter: StoreFacultiesAdapter
    /**
     * Stays null until setupBottomSheet runs, which is why every use goes through a safe call.
     */
    private var recommendedFacultiesAdapter: RecommendedFacultiesAdapter? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetView: View? = null
    /**
     * Set by any reload from the start; onBackPressed reads it to decide whether to report
     * RESULT_OK.
     */
    private var facultiesUpdated: Boolean = false
    /**
     * Makes the add-faculty sheet open once, after the first successful load, when the launching
     * intent asks for it.
     */
    private var openAddFacultyOnLoad: Boolean = false
    /**
     * Recommended faculties kept from the responses, so the sheet can be refilled each time it
     * opens.
     */
    private var recommendedFaculties: ArrayList<RecommendedFacultyModel> = arrayListOf()
    private var courseId: Int = -1
    /**
     * A cancelled Timer cannot schedule again, so the search listener replaces this instance
     * before each delayed search.
     */
    private var searchTimer: Timer = Timer()
    /**
     * Created with the activity on the main thread, so SearchTask uses it to bring view model
     * calls back from the timer thread.
     */
    private val handler: Handler = Handler()

    companion object {
        private const val REQUEST_CODE_ADD_FACULTY_CONTACTS = 111
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_faculties)

        setupViewModel()
        setupToolbar()
        // Must be read before setupFacultiesList, which starts the first fetch with this id; a
        // missing extra leaves it at -1.
        courseId = intent.getIntExtra("param_course_id", -1)
        tv_view_faculty_permission.setOnClickListener {
            Intent(this@StoreFacultiesActivity, StoreFacultyPermissionActivity::class.java).run {
                // Passes whatever permission model the loads have stored so far, which is still
                // null if tapped before any data arrives.
                putExtra("param_faculty_permission", facultyPermissionModel)
                startActivity(this)
            }
        }
        setupBottomSheet()
        setupSearch()
        setupFacultiesList()
        observeFaculties()
        observeAddFacultyResult()
        observeRemoveFaculty()

        // Set after the observers are registered, but LiveData only delivers once the activity is
        // started, so the flag is in place before the first SUCCESS is handled.
        if (intent.hasExtra("param_add_faculty"))
            openAddFacultyOnLoad = intent.getBooleanExtra("param_add_faculty", false)
    }

    fun setupViewModel() {
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory)[StoreFacultiesViewModel::class.java]
    }

    fun setupToolbar() {
        toolbar_store_faculties.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar_store_faculties)
        supportActionBar?.run {
            title = getString(R.string.store_faculties)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar_store_faculties.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    fun setupSearch() {
        // Recolours the SearchView's internal query plate, found by its framework id.
        search_view.findViewById<View>(R.id.search_plate)
            .setBackgroundColor(resources.getColor(R.color.white))

        // Tapping anywhere in the search area expands the SearchView and hides the tv_search
        // placeholder; the isIconified check keeps it from acting when already expanded.
        layout_search_container.setOnClickListener {
            if (search_view.isIconified) {
                tv_search.visibility = View.GONE
                search_view.isIconified = false
            }
        }
        layout_search.setOnClickListener {
            if (search_view.isIconified) {
                tv_search.visibility = View.GONE
                search_view.isIconified = false
            }
        }
        search_view.setOnSearchClickListener {
            tv_search.visibility = View.GONE
        }
        // Collapses the search and restores the placeholder only when focus leaves with no text
        // typed.
        search_view.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (!hasFocus && search_view.query.toString().isEmpty()) {
                search_view.onActionViewCollapsed()
                tv_search.visibility = View.VISIBLE
            }
        }

        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView itself; searching happens
            // on text change instead.
            override fun onQueryTextSubmit(query: String): Boolean = false
            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the query drops any pending search and the filter, and reloads from
                // scratch. The reload only happens while the search view has a nonzero width, so
                // it is skipped when the view has not been laid out.
                if (TextUtils.isEmpty(newText)) {
                    searchTimer.cancel()
                    if (search_view.width > 0) {
                        viewModel.setSearchQuery(null)
                        viewModel.fetchFaculties(true, courseId)
                    }
                } else {
                    // Restart the delay so the search runs only after typing pauses
                    searchTimer.cancel()
                    searchTimer = Timer()
                    // Each keystroke cancels the previous timer, so only text left unchanged for
                    // 500 ms reaches SearchTask.
                    searchTimer.schedule(SearchTask(this@StoreFacultiesActivity, newText), 500)
                }
                return true
            }
        })
    }

    fun setupFacultiesList() {
        rv_store_faculties.layoutManager = LinearLayoutManager(this)
        rv_store_faculties.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        storeFacultiesAdapter = StoreFacultiesAdapter(arrayListOf(), this)
        rv_store_faculties?.adapter = storeFacultiesAdapter
        // The first page loads with clearExistingData false, so the initial load does not mark the
        // data as changed.
        viewModel.fetchFaculties(false, courseId)

        rv_store_faculties.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Load the next page once the list has come to rest at its bottom
                val canScroll = recyclerView.canScrollVertically(1)
                // canScrollVertically(1) is false at the bottom edge; the isLoading check stops
                // one stop of scrolling from firing a second request while a page is still
                // loading.
                if (!canScroll && newState == RecyclerView.SCROLL_STATE_IDLE && !viewModel.isLoading())
                    if (viewModel.isMoreDataAvailable())
                        viewModel.fetchFaculties(false, courseId)
            }
        })
    }

    /**
     * Builds the add-faculty sheet once per activity; the recommended list scrolls horizontally
     * inside it.
     */
    fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this@StoreFacultiesActivity)
        bottomSheetView =
            layoutInflater.inflate(R.layout.layout_bottomsheet_add_faculty, null).also {
                bottomSheetDialog?.setContentView(it)
            }
        val recommendedFacultiesView =
            bottomSheetView?.findViewById<RecyclerView>(R.id.rv_recommended_faculties)
        recommendedFacultiesView?.run {
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
            layoutManager =
                LinearLayoutManager(this@StoreFacultiesActivity, RecyclerView.HORIZONTAL, false)
        }
        recommendedFacultiesAdapter =
            RecommendedFacultiesAdapter(arrayListOf(), this@StoreFacultiesActivity)
        recommendedFacultiesView?.adapter = recommendedFacultiesAdapter

        bottomSheetView?.findViewById<TextView>(R.id.tv_add_from_contacts)
            ?.setOnClickListener {
                bottomSheetDialog?.dismiss()
                // The contacts screen is reused for faculty by passing PARAM_ADD_FACULTY; its OK
                // result is handled in onActivityResult.
                Intent(this@StoreFacultiesActivity, AddStudentFromContactsActivity::class.java).run {
                    putExtra(
                        "param_course_id",
                        this@StoreFacultiesActivity.intent.getIntExtra("param_course_id", -1)
                    )
                    putExtra("PARAM_ADD_FACULTY", true)
                    startActivityForResult(this, REQUEST_CODE_ADD_FACULTY_CONTACTS)
                }
            }

        bottomSheetView?.findViewById<TextView>(R.id.tv_cancel_faculty_contacts)
            ?.setOnClickListener {
                bottomSheetDialog?.dismiss()
            }

        tv_add_faculty.setOnClickListener {
            bottomSheetDialog?.show()
            // Refreshes the sheet's adapter from the cached list on every open, so it shows
            // recommendations from the latest loads.
            updateRecommendedFaculties(recommendedFaculties)
        }
    }


    private fun dismissBottomSheet() {
        bottomSheetDialog?.dismiss()
    }

    fun updateRecommendedFaculties(list: ArrayList<RecommendedFacultyModel>?) {
        recommendedFacultiesAdapter?.updateList(list)
    }

    /**
     * Wraps the chosen recommendation as a one-item contact list, so it goes through the same
     * addFaculties call as a contacts import.
     */
    override fun onAddRecommendedFaculty(recommendedFacultyModel: RecommendedFacultyModel) {
        val contacts = arrayListOf(ContactModel().also {
            it.name = recommendedFacultyModel.name
            it.mobile = recommendedFacultyModel.mobile
        })

        ConfirmDialog2(
            this,
            3,
            R.drawable.ic_publish_dialog,
            getString(R.string.add_faculty_confirmation),
            getString(R.string.add_faculty_msg),
            getString(R.string.yes_please),
            object : ConfirmDialog2.ConfirmDialogListener {
                override fun onPositiveClick(position: Int) {
                    // The outcome arrives through observeAddFacultyResult, which shows the message
                    // and reloads the list from the start.
                    viewModel.addFaculties(courseId, contacts)
                    dismissBottomSheet()
                }

                override fun onNegativeClick(position: Int) {
                }
            },
            true,
            getString(R.string.cancel),
        ).show()
    }

    /**
     * Taken from the responses and cleared on each reload from the start; read by the permission
     * link's click handler.
     */
    private var facultyPermissionModel: FacultyPermissionModel? = null
    /**
     * Merges one fetched page into the screen. With clearExistingData true the adapter list is
     * replaced and the cached permission and recommendations are refilled from this response. With
     * false the page is appended and the cached values are kept. For example, page one with false
     * sets the course text because it is empty, and page two with false leaves it alone.
     */
    fun updateFacultiesData(clearExistingData: Boolean, facultiesModel: AllFacultiesModel) {
        // Clears the view model's loading flag here, so the scroll listener can request the next
        // page.
        viewModel.setLoading(false)
        if (clearExistingData) {
            facultiesUpdated = true
            facultyPermissionModel = null
            recommendedFaculties.clear()
        }
        // The course header follows each reload from the start (its count with it); the
        // permission text is filled only while still empty.
        if (clearExistingData || tv_faculties_course.text.isEmpty())
            tv_faculties_course.text = facultiesModel.facultiesModel?.text
        if (tv_view_faculty_permission.text.isEmpty())
            tv_view_faculty_permission.text = facultiesModel.facultyPermissionModel?.text
        if (facultyPermissionModel == null && facultiesModel.facultyPermissionModel != null)
            facultyPermissionModel = facultiesModel.facultyPermissionModel
        // Recommendations are taken only from the first response that has them after a reset, so
        // later pages cannot add duplicates.
        if (recommendedFaculties.isEmpty() && facultiesModel.recommendedFacultiesList != null)
            recommendedFaculties.addAll(facultiesModel.recommendedFacultiesList!!)
        // A page without a faculties list leaves the adapter untouched.
        facultiesModel.facultiesModel?.facultiesInfoList?.let {
            storeFacultiesAdapter.updateList(clearExistingData, it)
        }
    }

    fun observeAddFacultyResult() {
        viewModel.getFacultyAddedLiveData().observe(this, Observer { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    resource.data.let {
                        // The cast assumes this stream's SUCCESS data is a
                        // FacultyAddedResponseModel; any other type throws ClassCastException.
                        showAddFacultyResult(it as FacultyAddedResponseModel)
                    }
                }
            }
        })
    }

    fun observeFaculties() {
        viewModel.getFacultiesLiveData().observe(this, Observer { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    resource.data.let {
                        // SUCCESS data is a pair whose first value is the clearExistingData flag
                        // that goes with the page.
                        val data = it as Pair<Boolean, AllFacultiesModel>
                        updateFacultiesData(data.first, data.second)
                    }
                    if (openAddFacultyOnLoad) {
                        // Opens the add sheet through the button's own click handler, then clears
                        // the flag so later loads do not reopen it.
                        tv_add_faculty.performClick()
                        openAddFacultyOnLoad = false
                    }
                    // The add button's visibility comes from the negation of isMoreDataAvailable,
                    // so it changes as the last page is reached.
                    tv_add_faculty.visibility = (!viewModel.isMoreDataAvailable()).toVisibility()
                }
            }
        })
    }

    fun observeRemoveFaculty() {
        viewModel.getFacultyRemovedLiveData().observe(this, Observer { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    resource.data.let {
                        showRemoveFacultyResult(it as String)
                    }
                }
            }
        })
    }

    fun showAddFacultyResult(response: FacultyAddedResponseModel) {
        showToast(response.message)
        viewModel.fetchFaculties(true, courseId)
    }

    /**
     * Shows the message and then reloads from the first page, which also marks the data as changed
     * for onBackPressed.
     */
    fun showRemoveFacultyResult(message: String) {
        showToast(message)
        viewModel.fetchFaculties(true, courseId)
    }

    override fun onRemoveFacultyClicked(
        facultiesInfoModel: FacultiesInfoModel,
        position: Int
    ) {
        ConfirmDialog2(
            this,
            1,
            R.drawable.ic_delete_dialog,
            getString(R.string.remove_confirmation),
            getString(R.string.remove_tutor_from_faculty),
            getString(R.string.yes_remove),
            RemoveFacultyListener(facultiesInfoModel, this),
            true,
            getString(R.string.cancel),
        ).apply {
            // Not cancellable, so only the dialog's buttons can close it.
            setCancelable(false)
            if (!isShowing) show()
        }
    }

    /**
     * Holds the tapped faculty until the user confirms; the !! needs a non-null id and throws
     * NullPointerException otherwise.
     */
    private class RemoveFacultyListener(
        private val facultiesInfoModel: FacultiesInfoModel, private val activity: StoreFacultiesActivity
    ) : ConfirmDialog2.ConfirmDialogListener {
        override fun onPositiveClick(position: Int) {
            activity.viewModel.updateFaculties(
                activity.courseId,
                arrayListOf(UpdateFacultyModel(facultiesInfoModel.id!!, 0))
            )
        }

        override fun onNegativeClick(position: Int) {

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed import from the contacts screen reloads; a cancelled one leaves the
        // list unchanged.
        if (requestCode == REQUEST_CODE_ADD_FACULTY_CONTACTS && resultCode == Activity.RESULT_OK)
            viewModel.fetchFaculties(true, courseId)

    }

    override fun onDestroy() {
        // Stops any pending search so no task is queued after the activity is gone.
        searchTimer.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Returns RESULT_OK once any reload from the start has run, including reloads caused by
        // searching; otherwise it uses the default back behaviour.
        if (facultiesUpdated) {
            setResult(Activity.RESULT_OK)
            finish()
        } else
            super.onBackPressed()
    }

    private class SearchTask(
        private val activity: StoreFacultiesActivity,
        private val newText: String
    ) : TimerTask() {
        /**
         * Runs on the Timer's background thread, so the view model calls are posted to the
         * main-thread handler.
         */
        override fun run() {
            activity.handler.post {
                activity.viewModel.setSearchQuery(newText)
                // A search always reloads from the first page with the new query set.
                activity.viewModel.fetchFaculties(true, activity.courseId)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Calls finish directly instead of onBackPressed, so this path does not set RESULT_OK.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
