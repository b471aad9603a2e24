/*
 * Shows a paged leaderboard for a course, a batch test or an institute-wide test, chosen by the
 * PARAM_TYPE_VIEW argument that the companion factories store in the fragment's arguments.
 * setupViewsEntry copies those arguments into fields, wires the list, scroll paging and
 * pull-to-refresh, then starts the first load through loadLeaderboard, which routes each request
 * to the presenter by view type. Rows come back through onLeaderboardLoaded, which appends them or
 * replaces them when reset is true. In INSTITUTE mode the first non-empty batch list builds a
 * bottom-sheet filter, and the batch ids it applies are kept in set and sent with every later
 * batch request. captureLeaderboard renders up to five rows into a bitmap that getSharingContent
 * hands out for sharing.
 */
package co.valmera.app.leaderboard

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.leaderboard.Leaderboard
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.common.decoration.DividerDecoration
import com.google.android.material.bottomsheet.BottomSheetDialog
import javax.inject.Inject

class LeaderboardFragment : BaseFragment(), LeaderboardView {

    @Inject
    lateinit var presenter: LeaderboardPresenter<LeaderboardView>

    /**
     * Set only when the host context implements ParentCallback; otherwise pagination updates from
     * onLoadStateChanged are dropped.
     */
    private var listener: ParentCallback? = null
    /**
     * -1 means the argument was not supplied; INSTITUTE requests ignore this field and always send
     * -1.
     */
    var batchTestId = -1
    private var selectedBatchId = -1
    private var adapter: LeaderboardAdapter? = null
    var testId = -1
    var courseId = -1
    var contentId = -1
    var viewType: String? = null
    private var filterAdapter: FilterAdapter? = null
    private var filterSheet: BottomSheetDialog? = null
    /**
     * Stays -1 unless the fragment was built by newInstanceForCourse or newInstanceWithLimit.
     */
    var limit = -1
    var filterCount = 0
    private var batches = ArrayList<NameId?>()
    /**
     * Batch ids from the last Apply in the filter sheet; sent with every BATCH and INSTITUTE
     * request, and not changed by selections that were never applied.
     */
    var set = HashSet<Int?>()
    /**
     * Mirrors the select-all toggle in the sheet; written by the toggle button and by
     * FilterCallbacks, and read when the sheet opens to pick the button label.
     */
    var allSelected = false
    /**
     * Holds every row received since the last reset. It only decides the empty state, because the
     * adapter is given just the new page each time.
     */
    private var leaderboardList = ArrayList<Leaderboard?>()

    companion object {
        // All factories share the same argument keys; any key a factory leaves out is read back as
        // -1 in setupViewsEntry, so this one leaves batchTestId at -1.
        fun newInstanceForTest(type: String, testId: Int): LeaderboardFragment {
            val args = Bundle()
            args.putString("PARAM_TYPE_VIEW", type)
            args.putInt("PARAM_TEST_ID", testId)
            val fragment = LeaderboardFragment()
            fragment.arguments = args
            return fragment
        }

        fun newInstanceWithBatchTest(type: String, testId:Int, batchTestId:Int): LeaderboardFragment {
            val args = Bundle()
            args.putString("PARAM_TYPE_VIEW", type)
            args.putInt("PARAM_TEST_ID", testId)
            args.putInt("PARAM_BATCH_TEST_ID", batchTestId)
            val fragment = LeaderboardFragment()
            fragment.arguments = args
            return fragment
        }

        // The course variant sets no test id; COURSE loads use only courseId and contentId.
        fun newInstanceForCourse(limit: Int, contentId: Int, courseId: Int, type: String): LeaderboardFragment {
            val args = Bundle()
            args.putString("PARAM_TYPE_VIEW", type)
            args.putInt("PARAM_LIMIT", limit)
            args.putInt("PARAM_COURSE_ID", courseId)
            args.putInt("PARAM_CONTENT_ID", contentId)
            val fragment = LeaderboardFragment()
            fragment.arguments = args
            return fragment
        }

        fun newInstanceWithLimit(limit: Int, type: String, testId: Int, batchTestId:Int): LeaderboardFragment {
            val args = Bundle()
            args.putString("PARAM_TYPE_VIEW", type)
            args.putInt("PARAM_TEST_ID", testId)
            args.putInt("PARAM_LIMIT", limit)
            args.putInt("PARAM_BATCH_TEST_ID", batchTestId)
            val fragment = LeaderboardFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ParentCallback) {
            listener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_leader_board, container, false)
        // Injection and attachView happen here, before the view is returned, so the presenter is
        // ready before any later callback uses it.
        initPresenter(view)
        return view
    }

    fun initPresenter(view: View?) {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in initPresenter.
        presenter.onDetach()
    }

    /**
     * With reset true and 10 new rows, both lists are emptied and then hold those 10; with reset
     * false the rows are appended. The empty check uses the accumulated list, so an empty later
     * page keeps the existing rows visible.
     */
    override fun onLeaderboardLoaded(reset: Boolean, list: ArrayList<Leaderboard>) {
        presenter.setLoading(false)
        if (reset) {
            adapter?.clear()
            leaderboardList.clear()
        }
        leaderboardList.addAll(list)
        if (leaderboardList.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.ll_no_students).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_leaderboard).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_no_students).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_leaderboard).visibility = View.VISIBLE
            adapter?.addAll(list)
        }
    }

    override fun onBatchesLoaded(batches: ArrayList<NameId>) {
        // Only INSTITUTE mode offers the batch filter; every other mode hides the filter label.
        if (viewType == "INSTITUTE") {
            if (batches.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.tv_filters).visibility = View.GONE
            } else {
                // Only the first non-empty batch list is taken, so later calls neither rebuild the
                // sheet nor discard its selection. showFilterSheet only builds the dialog; it is
                // shown when tv_filters is tapped.
                if (this.batches.isNullOrEmpty()) {
                    this.batches.addAll(batches)
                    requireView().findViewById<TextView>(R.id.tv_filters).visibility = View.VISIBLE
                    filterAdapter?.setData(batches)
                    showFilterSheet()
                }
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_filters).visibility = View.GONE
        }
    }


    override fun showRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(R.id.leader_swipe_refresh_layout)?.apply {
            // The check avoids setting a state the layout already has.
            if (!isRefreshing)
                isRefreshing = true
        }
    }

    override fun hideRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(R.id.leader_swipe_refresh_layout)?.apply {
            if (isRefreshing)
                isRefreshing = false
        }
    }

    override fun onLoadStateChanged(isLoading: Boolean) {
        // A next page is reported as present whenever the presenter still has a non-null next page
        // key.
        listener?.onPaginationUpdate(presenter.getNextPageKey() != null, isLoading)
    }

    /**
     * Relies on requireView, so it must run after onCreateView has returned the layout.
     */
    override fun setupViewsEntry(view: View?) {
        arguments?.apply {
            viewType = getString("PARAM_TYPE_VIEW")
            testId = getInt("PARAM_TEST_ID", -1)
            batchTestId = getInt("PARAM_BATCH_TEST_ID", -1)
            limit = getInt("PARAM_LIMIT", -1)
            courseId = getInt("PARAM_COURSE_ID", -1)
            contentId = getInt("PARAM_CONTENT_ID", -1)
            if (viewType == "INSTITUTE") {
                requireView().findViewById<LinearLayout>(R.id.ll_filters).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_filters)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_outline, 0)
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_filters).visibility = View.GONE
            }
        }

        requireView().findViewById<TextView>(R.id.tv_filters).setOnClickListener {
            // filterSheet stays null until batches arrive, so a tap before then does nothing.
            filterSheet?.show()
        }

        val context = requireContext()
        adapter = LeaderboardAdapter(context, ArrayList())
        requireView().findViewById<RecyclerView>(R.id.rv_leaderboard).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_leaderboard).layoutManager = LinearLayoutManager(context)
        // The !! throws if the divider drawable cannot be resolved.
        val divider = DividerDecoration(ContextCompat.getDrawable(requireActivity(), R.drawable.divider)!!)
        requireView().findViewById<RecyclerView>(R.id.rv_leaderboard).addItemDecoration(divider)
        filterAdapter = FilterAdapter()
        loadLeaderboard(false, limit)

        requireView().findViewById<RecyclerView>(R.id.rv_leaderboard).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // The last visible index plus one equals the item count only when the final row is
                // on screen: with 20 rows, a last visible index of 19 gives 20 and triggers the
                // next load. A load also needs the presenter to be idle and to have more data;
                // once no batches remain, only COURSE mode continues, and only if more courses
                // remain.
                val visibleItemCount: Int = layoutManager.findLastVisibleItemPosition() + 1
                if (requireView().findViewById<RecyclerView>(R.id.rv_leaderboard).adapter != null && visibleItemCount == requireView().findViewById<RecyclerView>(R.id.rv_leaderboard).adapter?.itemCount && !presenter.isLoading() && presenter.hasMoreData()) {
                    if (presenter.hasMoreBatches()) {
                        loadLeaderboard(false, limit)
                    } else {
                        if (viewType.equals("COURSE") && presenter.hasMoreCourses()) {
                            loadLeaderboard(false, limit)
                        }
                    }
                }
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.leader_swipe_refresh_layout).setOnRefreshListener {
            loadLeaderboard(true, limit)
            // The spinner is cleared right after the request is sent; showRefreshing can turn it
            // back on.
            requireView().findViewById<SwipeRefreshLayout>(R.id.leader_swipe_refresh_layout).isRefreshing = false
        }
    }

    /**
     * A null or unknown viewType loads nothing. The limit parameter shadows the field, and COURSE
     * requests ignore both limit and set.
     */
    fun loadLeaderboard(reset: Boolean, limit: Int) {
        when (viewType) {
            "COURSE" -> presenter.fetchCourseLeaderboard(reset, courseId, contentId)
            "BATCH" -> presenter.fetchBatchLeaderboard(reset, testId, batchTestId, set, limit)
            "INSTITUTE" -> presenter.fetchBatchLeaderboard(reset, testId, -1, set, limit)
        }
    }

    override fun onViewReset() {

    }

    /**
     * The bitmap may be null when there are no rows; it is paired with the presenter's current
     * next page key.
     */
    fun getSharingContent(): WhatsAppSharingContent {
        return WhatsAppSharingContent(captureLeaderboard(), presenter.getNextPageKey())
    }

    // Draws the first rows (at most five) of the leaderboard into a single bitmap.
    fun captureLeaderboard(): Bitmap? {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_leaderboard)
        // A single view holder of view type 0 is rebound for each row. It is measured once, at the
        // list's exact width with unconstrained height, so the first row's height sets every slot:
        // 120 px rows times 5 give a 600 px bitmap.
        val adapter = recyclerView.adapter ?: return null

        val adapterCount = if (adapter.itemCount > 4) 5 else adapter.itemCount
        // Returns null when the adapter has no rows.
        if (adapterCount < 1) return null

        val viewHolder = adapter.createViewHolder(recyclerView, 0)

        adapter.onBindViewHolder(viewHolder, 0)

        viewHolder.itemView.measure(
            View.MeasureSpec.makeMeasureSpec(
                recyclerView.width,
                View.MeasureSpec.EXACTLY
            ),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        viewHolder.itemView.layout(
            0,
            0,
            viewHolder.itemView.measuredWidth,
            viewHolder.itemView.measuredHeight
        )
        val bitmap: Bitmap = Bitmap.createBitmap(
            recyclerView.measuredWidth,
            viewHolder.itemView.measuredHeight * adapterCount,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)

        // The new bitmap starts transparent, so a white fill gives the rows a solid background.
        canvas.drawColor(Color.WHITE)
        val paint = Paint()
        // The drawing cache is built and destroyed for each row so every draw reflects that row's
        // latest binding.
        viewHolder.itemView.isDrawingCacheEnabled = true
        viewHolder.itemView.buildDrawingCache()
        canvas.drawBitmap(viewHolder.itemView.getDrawingCache(), 0f, 0f, paint)
        viewHolder.itemView.isDrawingCacheEnabled = false
        viewHolder.itemView.destroyDrawingCache()
        var position = viewHolder.itemView.measuredHeight

        // Starts at 1 because row 0 was drawn above; each row is placed one measured height below
        // the previous one.
        for (i in 1 until adapterCount) {
            adapter.onBindViewHolder(viewHolder, i)
            viewHolder.itemView.isDrawingCacheEnabled = true
            viewHolder.itemView.buildDrawingCache()
            canvas.drawBitmap(viewHolder.itemView.drawingCache, 0f, position.toFloat(), paint)
            position += viewHolder.itemView.measuredHeight
            viewHolder.itemView.isDrawingCacheEnabled = false
            viewHolder.itemView.destroyDrawingCache()
        }
        return bitmap
    }

    /**
     * Each call builds a new dialog with its own listeners, wires it to filterAdapter and stores
     * it in filterSheet without showing it.
     */
    fun showFilterSheet() {
        filterSheet = BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_payment_filters, null)
        val heading = view.findViewById<TextView>(R.id.tv_heading)
        heading.text = getString(R.string.filters)
        val countText = view.findViewById<TextView>(R.id.tv_batches_count)
        countText.text = getString(R.string.batches)
        val applyButton = view.findViewById<TextView>(R.id.btn_apply_payment_filter)
        val selectAll = view.findViewById<TextView>(R.id.tv_select_all)
        val clearAll = view.findViewById<TextView>(R.id.tv_clear_all)
        val close = view.findViewById<ImageView>(co.valmera.eca.R.id.iv_close)
        val date = view.findViewById<LinearLayout>(co.valmera.eca.R.id.ll_date)
        // Only the batch list is used here, so the date section is hidden.
        date.visibility = View.GONE
        val batchesList = view.findViewById<RecyclerView>(co.valmera.eca.R.id.rv_batches)
        filterAdapter?.setFilterListener(FilterCallbacks(heading, this, selectAll))

        // On every opening the select-all label follows allSelected, and the adapter is reset and
        // then re-seeded with the last applied set, so choices made but not applied in an earlier
        // opening are dropped.
        filterSheet?.setOnShowListener(DialogInterface.OnShowListener {
            if (allSelected) {
                selectAll.text = getString(R.string.deselect_all_caps)
            } else {
                selectAll.text = getString(R.string.select_all_caps)
            }
            filterAdapter?.reset()
            filterAdapter?.setSelectedIds(set)
        })

        selectAll.setOnClickListener {
            if (allSelected) {
                selectAll.text = getString(R.string.select_all_caps)
                allSelected = false
                filterAdapter?.deselectAll()
            } else {
                selectAll.text = getString(R.string.deselect_all_caps)
                allSelected = true
                filterAdapter?.selectAll()
            }
        }

        // Replaces set with the adapter's current selection. A non-empty set turns the label blue
        // with the dotted icon, and an empty one restores the outline icon. The list then reloads
        // from the start with the new filter before the sheet closes.
        applyButton.setOnClickListener {
            val ids = filterAdapter?.getSelectedIds()
            set.clear()
            ids?.let { selectedIds -> set.addAll(selectedIds) }
            if (set.size > 0) {
                requireView().findViewById<TextView>(R.id.tv_filters)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.royalblue))
                requireView().findViewById<TextView>(R.id.tv_filters)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_green_dot_color_blue, 0)
            } else {
                requireView().findViewById<TextView>(R.id.tv_filters)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondaryText))
                requireView().findViewById<TextView>(R.id.tv_filters)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_outline, 0)
            }
            loadLeaderboard(true, limit)

            filterSheet?.cancel()
        }
        // Changes only the sheet's heading and the adapter's selection; set keeps its value until
        // Apply is pressed.
        clearAll.setOnClickListener {
            heading.text = getString(R.string.filters)
            filterCount = 0
            filterAdapter?.deselectAll()
        }

        close.setOnClickListener {
            filterSheet?.cancel()
        }

        // The batch list is placed inside the sheet with nested scrolling turned off.
        batchesList.isNestedScrollingEnabled = false
        batchesList.adapter = filterAdapter
        batchesList.layoutManager = LinearLayoutManager(activity)
        filterSheet?.setContentView(view)
    }

    /**
     * Called on each load-state change with whether another page exists and whether a load is in
     * progress.
     */
    public interface ParentCallback {
        fun onPaginationUpdate(hasNextPage: Boolean, isLoading: Boolean)
    }

    /**
     * Keeps the sheet's heading and select-all label in step with selection changes reported by
     * the adapter, and writes allSelected back to the fragment.
     */
    private class FilterCallbacks(private val headingView: TextView, private val fragment: LeaderboardFragment, private val selectAllView: TextView) : FilterAdapter.FilterListener {
        override fun onFilterCountChanged(count: Int) {
            if (count > 0) {
                val template = fragment.getString(R.string.filters_with_size)
                // A count of 3 is formatted into the filters_with_size template; a count of zero
                // restores the plain title.
                val updatedTitle = String.format(template, count)
                headingView.text = updatedTitle
            } else {
                headingView.text = fragment.getString(R.string.filters)
            }
        }

        override fun onSelectAllChanged(selectAll: Boolean) {
            // Updating allSelected here makes the next opening of the sheet show the matching
            // label.
            if (selectAll) {
                fragment.allSelected = true
                selectAllView.text = fragment.getString(R.string.deselect_all_caps)
            } else {
                fragment.allSelected = false
                selectAllView.text = fragment.getString(R.string.select_all_caps)
            }
        }
    }
}
