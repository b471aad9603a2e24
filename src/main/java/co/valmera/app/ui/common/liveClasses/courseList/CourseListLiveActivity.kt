/*
 * Lets the user pick courses for a live class and returns the picked courses to the calling
 * screen. An optional course list and entity id arrive in the intent; the ids of that list's
 * selected courses are sent with every page request to the view model, whose results fill the
 * adapter. Typing in the search view is debounced, then reloads from the first page, and reaching
 * the list's bottom requests the next page. On proceed, the intent's selections are merged with
 * the adapter's checked state and returned with RESULT_OK.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.live.CourseListLiveViewModel
import co.valmera.app.ui.common.live.adapter.CourseListLiveAdapter
import co.valmera.app.ui.common.utils.isFalse
import co.valmera.app.ui.common.utils.isInvalidId
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.utils.isValidId
import kotlinx.android.synthetic.main.activity_course_list_live.*
import java.util.Timer
import java.util.TimerTask

class CourseListLiveActivity : BaseActivity(), CourseListLiveAdapter.OnCourseSelectedListener {

    private lateinit var viewModel: CourseListLiveViewModel
    private val listType: Int = 1
    /**
     * Stays -1 unless the intent carries PARAM_ENTITY_ID, and must be read before
     * setupRecyclerView, which passes it to the adapter and the first load.
     */
    var entityId = -1

    lateinit var courseListLiveAdapter: CourseListLiveAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_list_live)
        initViewModel()
        setupToolbar()

        entityId = intent.getIntExtra("PARAM_ENTITY_ID", -1)

        if (intent.hasExtra("PARAM_COURSE_LIST")) {
            courseList = intent.getParcelableArrayListExtra("PARAM_COURSE_LIST")
            // Proceed starts enabled only when a non-empty list was passed in; otherwise it waits
            // for the first checkbox change.
            btn_proceed.isEnabled = !courseList.isNullOrEmpty()
        }
        // From here on courseList is non-null, though the helpers still guard with orEmpty.
        if (courseList == null) courseList = ArrayList()

        setupSearch()
        setupRecyclerView()
        observeViewModel()

        btn_proceed.setOnClickListener {
            if (getSelectedCourses().isEmpty()){
                Toast.makeText(this, getString(R.string.select_at_least_one_course_msg), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putParcelableArrayListExtra("PARAM_COURSE_LIST", getSelectedCourses())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Any change, including unchecking, enables proceed, and nothing disables it again; an empty
     * selection is caught by the toast in the proceed handler.
     */
    override fun onCourseSelected(liveCourseModel: LiveCourseModel, position: Int, isChecked: Boolean) {
        if (!btn_proceed.isEnabled) {
            btn_proceed.isEnabled = true
        }
    }

    private var searchTimer: Timer = Timer()
    /**
     * Built during construction, so it posts to the main thread; the timer's callback runs on a
     * background thread and must hop back before touching the view model or views.
     */
    private val handler: Handler = Handler()
    private var courseList: ArrayList<LiveCourseModel>? = null


    private fun setupSearch() {
        search_view.findViewById<View>(R.id.search_plate).setBackgroundColor(resources.getColor(R.color.white))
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

        search_view.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if (!hasFocus && search_view.query.toString().isEmpty()) {
                search_view.onActionViewCollapsed()
                tv_search.visibility = View.VISIBLE
            }
        }

        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                if (TextUtils.isEmpty(newText)) {
                    // A search still waiting for its delay is dropped with the text it was for.
                    searchTimer.cancel()
                    // Skips the reload while the search view has no width, for example before it
                    // has been laid out.
                    if (search_view.width > 0) {
                        viewModel.setSearchQuery(null)
                        fetchCourses(true)
                    }
                } else {
                    // Debounce typing before searching
                    searchTimer.cancel()
                    // A cancelled java.util.Timer cannot schedule again, so each keystroke needs a
                    // fresh one.
                    searchTimer = Timer()
                    searchTimer.schedule(object : TimerTask() {
                        override fun run() {
                            handler.post {
                                viewModel.setSearchQuery(newText)
                                fetchCourses(true)
                            }
                        }
                    }, 500)
                }
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit to SearchView's default handling, since typing
                // already triggers the search.
                return false
            }
        })
    }

    /**
     * Reads only the list passed in through the intent, not the adapter's checks, and skips
     * courses whose courseId is null.
     */
    private fun getSelectedCourseIds(): ArrayList<Int>{
        val ans = ArrayList<Int>()
        courseList.orEmpty().forEach {
            if (it.selected.isTrue())
                it.courseId?.let { courseId -> ans.add(courseId) }
        }
        return ans
    }
    /**
     * The intent's selected courses come first, then the adapter's state overrides them by id: a
     * checked course replaces or adds an entry and an explicitly unchecked one removes it. A null
     * flag in the adapter leaves the entry as it was. The LinkedHashMap keeps first-insertion
     * order, so with intent picks 5 and 7 and adapter rows 7 unchecked and 9 checked, the result
     * is [5, 9].
     */
    private fun getSelectedCourses(): ArrayList<LiveCourseModel> {
        val map = LinkedHashMap<Int, LiveCourseModel>()

        // map selected courses from parent set
        courseList.orEmpty().forEach {
            if (it.selected.isTrue()) {
                it.courseId?.let { courseId->
                    map[courseId] = it
                } }
        }

        // map selected courses from adapter set


        val newList = courseListLiveAdapter.getCourses()
        newList.forEach {
            // A null id becomes -1 so the isInvalidId check can skip the row.
            val courseId = it.courseId ?: -1
            if (courseId.isInvalidId()) return@forEach

            // A checked course takes the adapter's instance, with the subscribers the picker lists.
            if (it.selected.isTrue()) {
                map[courseId] = it
            } else if (map.containsKey(courseId) && it.selected.isFalse()) map.remove(courseId)
        }

        return ArrayList(map.values)
    }

    private fun setupToolbar() {
        toolbar_course_list.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar_course_list)
        supportActionBar?.title = getString(R.string.go_live)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar_course_list.setNavigationOnClickListener { onBackPressed() }
    }

    private fun observeViewModel() {
        viewModel.coursesLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // The pair holds the refresh flag first and the page model second; a SUCCESS
                    // without data throws here.
                    onCourseListLoaded(it.data?.first!!, it.data!!.second)

                }
                ResourceStatus.ERROR -> {
                    hideLoading()

                    // Falls back to a generic message when the error is missing or has no
                    // localized text.
                    val message = it.error?.localizedMessage ?: getString(R.string.some_error_occurred)
                    showToast(message)
                }
            }
        }
    }

    private fun initViewModel() {
        // vmFactory is used on the next line, so injection must run first.
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(CourseListLiveViewModel::class.java)
    }

    fun onCourseListLoaded(refresh: Boolean, courseList: CourseListModel) {
        // Clears the loading flag so the scroll listener can ask for the next page; a page with no
        // course list still clears it but leaves the adapter unchanged.
        viewModel.setLoading(false)
        courseList.liveCourseListModel?.let {
            courseListLiveAdapter.updateCourses(refresh, it)
        }
    }

    private fun setupRecyclerView() {
        rv_course_list.layoutManager = LinearLayoutManager(this)
        rv_course_list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // The adapter starts empty and is filled only by onCourseListLoaded.
        courseListLiveAdapter = CourseListLiveAdapter(ArrayList(), this, entityId)
        rv_course_list?.adapter = courseListLiveAdapter
        val selectedCourseIds = getSelectedCourseIds()
        var finalSelectedCourseIds = ArrayList<Int>()
        // The current entity's course goes first
        if (entityId.isValidId()){
            selectedCourseIds.remove(entityId)
            finalSelectedCourseIds.add(entityId)
        }
        finalSelectedCourseIds.addAll(selectedCourseIds)
        viewModel.loadCourses(selectedCourseIds = finalSelectedCourseIds,isRefresh = false, listType = listType)

        rv_course_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Cannot scroll further down and has stopped, so the last row is on screen.
                if (!(recyclerView.canScrollVertically(1)) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!viewModel.isLoading()) {
                        if (viewModel.hasNextPage()) {
                            fetchCourses(false)
                        }
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        // A search still waiting for its delay is dropped with the screen.
        searchTimer.cancel()
        super.onDestroy()
    }

    fun fetchCourses(refresh: Boolean) {
        // Later loads send the intent's selected ids in list order, without moving entityId to the
        // front as the first load does.
        viewModel.loadCourses(isRefresh = refresh, selectedCourseIds = getSelectedCourseIds(), listType = listType)
    }

    companion object
}
