/*
 * Lets a tutor view or pick the courses a coupon applies to, then create, update or pass on the
 * coupon according to the coupon type in the launch intent. onCreate reads the coupon JSON and
 * flags from the intent and configures the screen for that type. It then wires the paged course
 * list, the debounced search and the filter sheet; all three call presenter.fetchCourses with the
 * shared filterParams and selectedFilters maps. Filter, search, check, uncheck, select-all and
 * submit actions are appended to the appliedFilters JSON array, which goes with the coupon when it
 * is submitted. Presenter callbacks fill the list, store filter definitions and navigate onward
 * after a create or update.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.bus.events.CouponsChangedEvent
import co.valmera.app.data.analytics.Analytics
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.ui.common.videostore.genericfilters.GenericFilterBottomSheet
import co.valmera.app.ui.common.videostore.genericfilters.GenericFiltersModel
import co.valmera.app.ui.common.videostore.genericfilters.FilterModel
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseAdapter
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCoursePresenter
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.coupon_course_details.*
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class CouponCourseDetails : BaseActivity(), CouponCourseAdapter.Listener, CouponCourseView {

    /**
     * Created in setupCourseList and null until then, so every callback reaches it through safe
     * calls.
     */
    private var adapter: CouponCourseAdapter? = null
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private var filterBottomSheet: GenericFilterBottomSheet? = null
    /**
     * Read once by setupCourseList when the adapter is built, so setupForCouponType must set it
     * before that call.
     */
    private var selectionEnabled = false
    private var isEditCoupon = false
    /**
     * True only when the PARAM_COUPON_COURSE_EDIT extra is set. It decides which minimum cart
     * value reaches the adapter and whether couponCode is read from the intent.
     */
    private var isCourseEdit = false
    private var minimumCartValue: Float? = null
    private var couponCode: String? = null
    private var skipMenuItem: MenuItem? = null
    /**
     * Holds the last debounced search text. Filter changes and pagination reuse it, so those
     * fetches keep the current search.
     */
    var searchQuery: String? = null
    private var couponTypeIntent = ""
    private var minimumCartValueText = "0"
    /**
     * Upper bound used in the priceRange strings built by setupForCouponType. onFiltersLoaded may
     * replace it with the last value of the price range filter.
     */
    private var maxPriceRange = "2000000"
    /**
     * Fixed request parameters, tabCategoryId "1" and an empty filterId. onCreate sets them and
     * every fetchCourses call passes them.
     */
    private var filterParams = HashMap<String, String>()
    val gson: Gson = Gson()
    /**
     * Set just before it is serialised into the intent for CouponStudentSelection.
     */
    var couponModel: CouponCreateModel? = null
    /**
     * Parsed from the PARAM_COUPON_BUNDLE extra. It is null when that extra is missing, and
     * buildCouponModel then returns null.
     */
    private var couponCreateModel: CouponCreateModel? = null

    @Inject
    lateinit var presenter: CouponCoursePresenter<CouponCourseView>
    /**
     * These three values are only read when building the search analytics payload; the shown code
     * never changes them.
     */
    private var tabCategoryId: Int? = -1
    private var tabCategoryName: String? = null
    private var tabQueryParam: String? = ""
    /**
     * Maps a filter key to a bracketed value string, e.g. "priceRange" to "[500,2000000]". Every
     * fetchCourses call passes it, and updateFilterState rebuilds it.
     */
    private var selectedFilters = HashMap<String, String>()
    /**
     * Holds the filter definitions and their selections. They are handed to the bottom sheet each
     * time it opens, so earlier choices reappear.
     */
    private var filters = ArrayList<FilterModel>()
    /**
     * Ordered log of objects of the form {"event": name, "data": string}. On submit it is attached
     * to the coupon as appliedFiltersCourses or sent to updateCoupon.
     */
    private var appliedFilters = JsonArray()

    /**
     * Logs the minimum-cart-value price filter. The data is the inner object serialised to a
     * string, so priceRange "500" gives data {"tabCategoryId":"1","priceRange":"[500,2000000]"}.
     * The upper bound here is fixed at 2000000 and does not use maxPriceRange.
     */
    private fun sendPriceFilterEvent(priceRange: String) {
        val entry = JsonObject()
        entry.addProperty("event", "FILTER")
        val filterData = JsonObject()
        filterData.addProperty("tabCategoryId", "1")
        filterData.addProperty("priceRange", "[" + priceRange + ",2000000]")
        entry.addProperty("data", filterData.toString())
        appliedFilters.add(entry)
    }

    private fun sendFilterEvent(selectedFilters: HashMap<String, String>) {
        val entry = JsonObject()
        entry.addProperty("event", "FILTER")
        val filterData = JsonObject()
        filterData.addProperty("tabCategoryId", "1")
        for ((key, value) in selectedFilters) {
            // Drops the first and last character, which removes the brackets that every value
            // built in this class carries. For example "[a,b]" becomes "a,b" and "[500,2000000]"
            // becomes "500,2000000". A value shorter than two characters would throw.
            val trimmedValue = value.substring(1, value.length - 1)
            filterData.addProperty(key, trimmedValue)
        }
        entry.addProperty("data", filterData.toString())
        appliedFilters.add(entry)
    }

    /**
     * Generic log entry, used for CHECK, UNCHECK, SEARCH, SELECT_ALL, DESELECT_ALL and SUBMIT.
     */
    private fun sendEvent(event: String, data: String) {
        val entry = JsonObject()
        entry.addProperty("event", event)
        entry.addProperty("data", data)
        appliedFilters.add(entry)
    }

    /**
     * Returns the coupon from the intent with its course log attached, or null if no coupon was
     * parsed. Skipping courses sets appliedFiltersCourses to null so the coupon carries no course
     * log. Otherwise a SUBMIT entry is appended first, so the log ends with the submit; each such
     * call appends another SUBMIT.
     */
    fun buildCouponModel(skipCourses: Boolean = false): CouponCreateModel? {
        if (skipCourses) {
            couponCreateModel?.appliedFiltersCourses = null
        } else {
            sendEvent("SUBMIT", "true")
            couponCreateModel?.appliedFiltersCourses = appliedFilters
        }
        return couponCreateModel;
    }

    /**
     * A non-null model counts as success. The analytics event is tracked only for new coupons. The
     * bus event and the move to CouponDetails happen for both create and edit, using the code from
     * couponCreateModel.
     */
    override fun onCouponCreated(model: CouponBaseModel?) {
        if (model != null) {
            val bundle = HashMap<String, Any?>()
            bundle["coupon_code"] = couponCreateModel?.code.toString()
            bundle["screen_name"] = "course"
            if (presenter.isTutorLoggedIn()) {
                bundle["tutor_id"] = presenter.user.id
            }
            if (isEditCoupon) {
                showMessage(getString(R.string.coupon_updated_successfully))
            } else {
                EventTracker.trackEvent("coupon_created", bundle, this)
                showMessage(getString(R.string.coupon_created_successfully))
            }
            (applicationContext as ValmeraApplication).getEventBus().send(CouponsChangedEvent())
            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponCreateModel?.code.toString())
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } else
            showMessage(getString(R.string.something_went_wrong))
    }

    override fun onCourseUnchecked(id: String) {
        sendEvent("UNCHECK", id)
    }

    override fun onCourseChecked(id: String) {
        sendEvent("CHECK", id)
    }

    /**
     * Success path for SPECIFIC_COURSE_EDIT. couponCode comes from the intent and is set only when
     * PARAM_COUPON_COURSE_EDIT was true.
     */
    override fun onCouponUpdated(model: CouponBaseModel?) {
        if (model != null) {
            showMessage(getString(R.string.coupon_course_updated))
            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponCode)
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } else
            showMessage(R.string.something_went_wrong)
    }

    /**
     * Stores the filter definitions for the bottom sheet, then takes maxPriceRange from the first
     * filter titled "PRICE RANGE" in any case. With option names "0,1000" and "1000,5000", the
     * last name splits into ["1000","5000"] and maxPriceRange becomes "5000". A null filter list,
     * null options or no price filter keep the old value, and every return exits the whole method.
     * An exception, such as one from an empty options list, restores "2000000".
     */
    override fun onFiltersLoaded(genericFiltersModel: GenericFiltersModel) {
        filters.clear()
        val filterList = genericFiltersModel.data?.filters ?: return
        if (filterList.size > 0) {
            filters.addAll(filterList)
        }
        // The upper bound of the price range is the last value of the last "PRICE RANGE" option
        try {
            for (filter in filterList) {
                if (filter.title.equals("PRICE RANGE", ignoreCase = true)) {
                    val options = filter.options ?: return
                    val str: String = options[options.lastIndex].name
                    val range = str.split(",")
                    maxPriceRange = range[range.lastIndex]
                    return
                }
            }
        } catch (e: Exception) {
            maxPriceRange = "2000000"
        }
    }

    /**
     * Rebuilds selectedFilters from the sheet's list and tints the filter icon. A filter with
     * chosen values maps to its key set, so {"a","b"} gives "[a,b]" once spaces are removed. A
     * Range filter maps to "[min,max]", but its key is removed when max is 0 or the selection
     * spans the whole range. Keys that match no filter in the list, such as the priceRange set in
     * onCreate, are left as they are.
     */
    private fun updateFilterState(filters: ArrayList<FilterModel>) {
        var isFiltersApplied = false
        filters.forEach { filter ->
            if (filter.selectedValues.isNotEmpty()) {
                val key = filter.key

                // HashSet order is unspecified, so the values in the string may not follow the
                // order in which they were selected.
                val value = HashSet(filter.selectedValues.keys)
                selectedFilters[key] = value.toString().replace(" ", "")
                isFiltersApplied = true
            } else if (filter.type.equals("Range", ignoreCase = true)) {
                if (filter.selectedMax == 0)
                    selectedFilters.remove(filter.key)
                else {
                    if (filter.selectedMin == filter.rangeMin && filter.selectedMax == filter.rangeMax)
                        selectedFilters.remove(filter.key)
                    else {
                        selectedFilters[filter.key] =
                            "[" + filter.selectedMin + "," + filter.selectedMax + "]"
                        isFiltersApplied = true
                    }

                }
            } else
                selectedFilters.remove(filter.key)
        }
        when {
            isFiltersApplied -> {
                iv_filter.setColorFilter(
                    ContextCompat.getColor(
                        this,
                        R.color.colorPrimary
                    )
                )
                dot_view.visibility = View.VISIBLE
            }
            else -> {
                iv_filter.setColorFilter(
                    ContextCompat.getColor(
                        this,
                        R.color.colorSecondaryText
                    )
                )
                dot_view.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * A refresh replaces the list and resets the toggle label to Select all. A null course list on
     * refresh returns without touching the views. Later pages are appended with no empty-view
     * check.
     */
    override fun onCoursesLoaded(isRefresh: Boolean, response: CourseListModel) {
        if (isRefresh) {
            selectDeselectCourses.text = getString(R.string.select_all)
            val courses = response.courseList.courses ?: return
            if (courses.size > 0) {
                rvCourses.visibility = View.VISIBLE
                ll_no_content.visibility = View.GONE
                adapter?.setCourses(courses)
            } else {
                rvCourses.visibility = View.GONE
                ll_no_content.visibility = View.VISIBLE
            }
        } else {
            adapter?.addCourses(response.courseList.courses)
        }
    }

    /**
     * The listener copies the sheet's selections into filters and rebuilds selectedFilters. It
     * then logs the FILTER event and refetches from the first page with the current search. Filter
     * definitions are then requested for tab category 1.
     */
    private fun setupFilterSheet() {
        filterBottomSheet = GenericFilterBottomSheet()
        filterBottomSheet?.setListener(object : GenericFilterBottomSheet.Listener {
            override fun onFiltersSelected(filters: ArrayList<FilterModel>) {
                this@CouponCourseDetails.filters.clear()
                this@CouponCourseDetails.filters.addAll(filters)
                updateFilterState(this@CouponCourseDetails.filters)
                sendFilterEvent(selectedFilters)
                presenter.fetchCourses(true, searchQuery, filterParams, selectedFilters, null)
            }
        })

        presenter.loadFilters(1)
    }

    /**
     * The watcher is attached before searchSubject exists, so the safe call drops any text change
     * that comes before the subject is created.
     */
    private fun setupSearch() {
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }
        })

        searchSubject = PublishSubject.create()
        // Each keystroke emits the trimmed text, but debounce forwards only the latest value after
        // 750 ms with no new one. Typing "math" quickly therefore triggers a single search.
        // observeOn runs the handler on the main thread. An error reaches the second lambda and
        // ends the subscription.
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ searchQuery ->
                val pr = HashMap<String, String>()
                pr["ACTION"] = "Courses Search"
                pr["searchTerm"] = searchQuery
                // The lambda parameter shadows the field, so this. is needed to store the query
                // for later filter and paging fetches.
                this.searchQuery = searchQuery
                sendEvent("SEARCH", searchQuery)
                tabCategoryId?.let { pr.put("tabCategoryId", it.toString()) }
                tabCategoryName?.let { pr.put("tabCategoryName", it.toString()) }
                tabQueryParam?.let { pr.put("tabQueryParam", it.toString()) }
                Analytics.logEvent(this, pr)
                presenter.fetchCourses(
                    true,
                    searchQuery,
                    filterParams = filterParams,
                    selectedFilters = selectedFilters,
                    generateSignupBatchApiCall = null
                )
            }, { t ->
                t.printStackTrace()
            })
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.create_coupon_code)
        }
    }

    /**
     * Course-edit mode uses the float passed in the intent. Otherwise the adapter gets the
     * coupon's minimum cart value, which is null when no coupon was parsed.
     */
    private fun setupCourseList() {
        adapter = CouponCourseAdapter(this, ArrayList(), this)
        adapter?.setSelectionEnabled(selectionEnabled)
        if (isCourseEdit) {
            minimumCartValue?.let { adapter?.setMinimumCartValue(it.toFloat()) }
        } else {
            adapter?.setMinimumCartValue(couponCreateModel?.minimumCartValueAllowed)
        }
        // The first page is requested as a refresh, so an empty result shows the empty view.
        // onCreate fills filterParams before this call.
        presenter.fetchCourses(true, searchQuery, filterParams, selectedFilters, null)
        val listView = rvCourses
        if (listView != null) {
            listView.layoutManager =
                LinearLayoutManager(listView.context, LinearLayoutManager.VERTICAL, false)
            listView.adapter = adapter
            // Pagination works like this: when the last item is visible, e.g. position 19 of 20
            // items (19 + 1 == 20), no request is running and more pages exist, the next page is
            // requested with the same search and filters.
            listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val pos = layoutManager.findLastVisibleItemPosition()
                    val numItems = recyclerView.adapter?.itemCount
                    if (numItems != null)
                        if (pos + 1 == numItems && !presenter.isLoading() && presenter.hasMore())
                            presenter.fetchCourses(
                                false,
                                searchQuery,
                                filterParams = filterParams,
                                selectedFilters = selectedFilters,
                                generateSignupBatchApiCall = null
                            )
                }
            })
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Assign courses just closes it and
     * stays on this screen; skip anyway logs a click and carries on without course selection.
     * Private coupons go to CouponStudentSelection with the coupon JSON, and others are created
     * directly. Both paths use buildCouponModel(true), so no course log is attached.
     */
    private fun showSkipDialog(couponType: String) {
        val dialogBuilder = AlertDialog.Builder(this)
            .setMessage(getString(R.string.coupon_skip_courses))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.assign_courses)) { dialog, _ ->
                dialog?.dismiss()
            }
            .setNegativeButton(getString(R.string.skip_anyway)) { dialog, _ ->
                if (couponType.contentEquals("PRIVATE_STUDENT_SPECIFIC_COURSES"))
                    // Analytics exceptions are swallowed here, so they cannot stop the skip.
                    try {
                        val pr = HashMap<String, Any>()
                        pr["ACTION"] = "Coupon code private course skip click"
                        Analytics.logEvent(this, pr)
                    } catch (e: Exception) {
                    }
                else
                    try {
                        val pr = HashMap<String, Any>()
                        pr["ACTION"] = "Coupon code public course skip click"
                        Analytics.logEvent(this, pr)
                    } catch (e: Exception) {
                    }

                if (couponType.contentEquals("PRIVATE_STUDENT_SPECIFIC_COURSES")) {
                    val intent = Intent(this, CouponStudentSelection::class.java)
                    couponModel = buildCouponModel(true)
                    intent.putExtra("PARAM_COUPON_BUNDLE", gson.toJson(couponModel))
                    intent.putExtra("PARAM_EDIT_COUPON", isEditCoupon)
                    startActivity(intent)
                } else {
                    presenter.createCoupon(buildCouponModel(true), isEditCoupon)
                }
                dialog?.dismiss()
            }

        val dialog = dialogBuilder.create()
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * Injection has to run before any use of the presenter, so onCreate calls this right after
     * setContentView.
     */
    private fun initPresenter() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * The sheet gets the current filters on every open so it shows existing choices. Until
     * setupFilterSheet creates the sheet, a tap does nothing.
     */
    private fun setupFilterButton() {
        tvFilter.setOnClickListener {
            this.filterBottomSheet?.setFilters(filters)
            this.filterBottomSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
        }
    }

    /**
     * The order of steps matters here. Coupon data and flags are read before setupForCouponType,
     * which may override selectedFilters and the title. Both happen before setupCourseList, which
     * reads selectionEnabled, the minimum cart value and filterParams for the first fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_course_details)
        initPresenter()
        setupToolbar()
        couponCreateModel = gson.fromJson(
            intent.getStringExtra("PARAM_COUPON_BUNDLE"),
            CouponCreateModel::class.java
        )
        couponTypeIntent = intent.getStringExtra("PARAM_COUPON_TYPE") ?: ""
        couponCreateModel?.let {
            // The minimum cart value is cut to an integer: 499.9 becomes "499", and the price
            // filter becomes "[499,2000000]".
            minimumCartValueText = it.minimumCartValueAllowed.toInt().toString()
            selectedFilters["priceRange"] = "[" + minimumCartValueText + ",2000000]"
            sendPriceFilterEvent(minimumCartValueText)
        }
        isEditCoupon = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        if (isEditCoupon) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
        }
        isCourseEdit = intent.getBooleanExtra("PARAM_COUPON_COURSE_EDIT", false)
        // This runs after the edit-coupon title is set, so the course-edit title wins when both
        // flags are true.
        if (isCourseEdit) {
            supportActionBar?.title = getString(R.string.edit_course_list)
            minimumCartValue = intent.getFloatExtra("PARAM_MINIMUM_CART_VALUE", 0f)
            couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        }
        setupForCouponType(couponTypeIntent)
        filterParams["tabCategoryId"] = "1"
        filterParams["filterId"] = ""
        setupCourseList()
        setupFilterButton()
        setupSearch()
        setupFilterSheet()

        // Submit depends on the coupon type. Public types create or update the coupon here, and
        // SPECIFIC_COURSE_EDIT sends only the action log for the existing code. Private types pass
        // the coupon JSON on to CouponStudentSelection. COUPON_DETAILS_SCREEN hides the button
        // container, and an unmatched type does nothing.
        button.setOnClickListener {
            when (couponTypeIntent) {
                "PUBLIC_STUDENT_ALL_COURSES" -> {
                    presenter.createCoupon(buildCouponModel(), isEditCoupon)
                }
                "PUBLIC_STUDENT_SPECIFIC_COURSES" -> {
                    presenter.createCoupon(buildCouponModel(), isEditCoupon)
                }
                "SPECIFIC_COURSE_EDIT" -> {
                    // Nothing happens when couponCode is null, which is the case when
                    // PARAM_COUPON_COURSE_EDIT was not set.
                    couponCode?.let {
                        sendEvent("SUBMIT", "true")
                        presenter.updateCoupon(appliedFilters, it)
                    }
                }
                "PRIVATE_STUDENT_ALL_COURSES" -> {
                    val intent = Intent(this, CouponStudentSelection::class.java)
                    couponModel = buildCouponModel()
                    intent.putExtra("PARAM_COUPON_BUNDLE", gson.toJson(couponModel))
                    intent.putExtra("PARAM_EDIT_COUPON", isEditCoupon)
                    startActivity(intent)
                }
                "PRIVATE_STUDENT_SPECIFIC_COURSES" -> {
                    val intent = Intent(this, CouponStudentSelection::class.java)
                    couponModel = buildCouponModel()
                    intent.putExtra("PARAM_COUPON_BUNDLE", gson.toJson(couponModel))
                    intent.putExtra("PARAM_EDIT_COUPON", isEditCoupon)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The single menu item is renamed as the skip action, and onPrepareOptionsMenu decides whether
     * it is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)
        skipMenuItem = menu.findItem(R.id.option_1)
        skipMenuItem?.title = getString(R.string.skip)
        return true;
    }

    /**
     * Disposing before super stops a pending debounced search from calling the presenter once the
     * activity is destroyed.
     */
    override fun onDestroy() {
        if (searchDisposable?.isDisposed == false) {
            searchDisposable?.dispose()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                showSkipDialog(couponTypeIntent)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Skip is offered only for the two specific-course types, so only those types reach
     * showSkipDialog through the menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val menuItem = menu?.findItem(R.id.option_1)
        when (couponTypeIntent) {
            "PRIVATE_STUDENT_SPECIFIC_COURSES", "PUBLIC_STUDENT_SPECIFIC_COURSES" -> {
                menuItem?.isVisible = true
            }
            else -> {
                menuItem?.isVisible = false
            }
        }
        return true;
    }

    /**
     * Opens the course detail screen for the tapped course, passing its name and id.
     */
    override fun onCourseClicked(courseBaseModel: CourseBaseModel) {
        startActivity(
            Intent(
                this,
                OnlineBatchDetailActivity::class.java
            ).putExtra("PARAM_COURSE_NAME", courseBaseModel.name)
                .putExtra("PARAM_COURSE_ID", courseBaseModel.id)
        )
    }

    /**
     * Matches the coupon type exactly and case-sensitively; an unmatched type changes nothing and
     * leaves selection disabled. The details and course-edit modes replace the price filter with
     * the minimum cart value from the intent's string extra. The upper bound is the current
     * maxPriceRange, which holds its initial "2000000" unless onFiltersLoaded has already run.
     */
    private fun setupForCouponType(couponType: String) {
        when {
            couponType.equals("COUPON_DETAILS_SCREEN") -> {
                button_container.visibility = View.GONE
                ll_courseSelection.visibility = View.GONE
                tag.visibility = View.GONE
                selectionEnabled = false
                supportActionBar?.title = getString(R.string.eligible_courses)
                minimumCartValueText =
                    intent.getStringExtra("PARAM_MINIMUM_CART_VALUE") ?: "0"
                // Clearing drops the priceRange set in onCreate, so only this range is sent.
                selectedFilters.clear()
                selectedFilters["priceRange"] = "[" + minimumCartValueText + "," + maxPriceRange + "]"
                sendPriceFilterEvent(minimumCartValueText)
            }
            couponType.equals("PUBLIC_STUDENT_ALL_COURSES") -> {
                button.text = getString(R.string.finish)
                ll_courseSelection.visibility = View.GONE
                selectionEnabled = false
            }
            couponType.equals("SPECIFIC_COURSE_EDIT") -> {
                button.text = getString(R.string.finish)
                selectedCourses.text = getString(R.string.all_courses)
                ll_course_details.visibility = View.GONE
                minimumCartValueText = intent.getStringExtra("PARAM_MINIMUM_CART_VALUE") ?: "0"
                // The toggle works from the label text. From Select all it selects every course
                // and flips the label. Otherwise it sets the adapter's selected count to 0 and
                // refreshes it. onCoursesLoaded resets the label on each refresh.
                selectDeselectCourses.setOnClickListener {
                    if (selectDeselectCourses.text.toString()
                            .contentEquals(getString(R.string.select_all))
                    ) {
                        sendEvent("SELECT_ALL", "true")
                        selectDeselectCourses.text = getString(R.string.deselect_all)
                        adapter?.selectAll()
                    } else {
                        sendEvent("DESELECT_ALL", "true")
                        selectDeselectCourses.text = getString(R.string.select_all)
                        adapter?.setSelectedCount(0)
                        adapter?.refresh()
                    }
                }
                selectionEnabled = true
                selectedFilters.clear()
                selectedFilters["priceRange"] = "[" + minimumCartValueText + "," + maxPriceRange + "]"
                sendPriceFilterEvent(minimumCartValueText)
            }
            // All-courses types hide the course selection row and keep selection disabled.
            couponType.equals("PRIVATE_STUDENT_ALL_COURSES") -> {
                button.text = getString(R.string.label_next)
                ll_courseSelection.visibility = View.GONE
                selectionEnabled = false
            }
            couponType.equals("PUBLIC_STUDENT_SPECIFIC_COURSES") -> {
                button.text = getString(R.string.finish)
                selectedCourses.text = getString(R.string.all_courses)
                ll_course_details.visibility = View.GONE
                // Same label-driven select-all toggle as in the course-edit mode.
                selectDeselectCourses.setOnClickListener {
                    if (selectDeselectCourses.text.toString().contentEquals(getString(R.string.select_all))) {
                        sendEvent("SELECT_ALL", "true")
                        selectDeselectCourses.text = getString(R.string.deselect_all)
                        adapter?.selectAll()
                    } else {
                        sendEvent("DESELECT_ALL", "true")
                        selectDeselectCourses.text = getString(R.string.select_all)
                        adapter?.setSelectedCount(0)
                        adapter?.refresh()
                    }
                }
                selectionEnabled = true
            }
            couponType.equals("PRIVATE_STUDENT_SPECIFIC_COURSES") -> {
                button.text = getString(R.string.label_next)
                selectedCourses.text = getString(R.string.all_courses)
                ll_course_details.visibility = View.GONE
                // Same label-driven select-all toggle; selection stays enabled so the private flow
                // can pick courses before choosing students.
                selectDeselectCourses.setOnClickListener {
                    if (selectDeselectCourses.text.toString()
                            .contentEquals(getString(R.string.select_all))
                    ) {
                        sendEvent("SELECT_ALL", "true")
                        selectDeselectCourses.text = getString(R.string.deselect_all)
                        adapter?.selectAll()
                    } else {
                        sendEvent("DESELECT_ALL", "true")
                        selectDeselectCourses.text = getString(R.string.select_all)
                        adapter?.setSelectedCount(0)
                        adapter?.refresh()
                    }
                }
                selectionEnabled = true
            }
        }
    }

    companion object
}
