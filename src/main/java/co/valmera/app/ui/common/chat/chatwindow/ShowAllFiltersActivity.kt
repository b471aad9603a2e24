/*
 * Lets the user tick batches or courses in a paged, searchable list and returns the chosen items
 * to the caller. onCreate reads the list type and the already-selected map from the intent,
 * injects and attaches the presenter, builds the adapter and asks for the first page. Each
 * onFiltersLoaded call fills recipientsList, which is the list the adapter shows, and reapplies
 * selectedItems. Scrolling to the end requests the next page, typing restarts from page one, and
 * the done button hands back selectedItems.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_show_all_filters.*
import co.valmera.app.ui.common.chat.filters.ExtraKeys
import co.valmera.app.ui.common.chatV2.filters.FiltersView
import co.valmera.app.ui.common.chatV2.filters.Presenter
import javax.inject.Inject

class ShowAllFiltersActivity : BaseActivity(), FilterCheckboxAdapter.OnItemCheckedListener, FiltersView {

    @Inject
    lateinit var presenter: Presenter<FiltersView>
    private var adapter: FilterCheckboxAdapter? = null
    /**
     * Keyed by UserType id, so ticks survive reloads and searches. onCreate replaces it with the
     * map passed in, which may hold items that are not in the current list.
     */
    private var selectedItems: HashMap<Int, UserType> = hashMapOf()
    /**
     * The same instance is given to the adapter, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private var recipientsList = ArrayList<UserType>()
    /**
     * 1 shows batches and any other value shows courses; a missing extra reads as 0. It is sent to
     * the presenter as text, e.g. "1".
     */
    private var type: Int? = null

    /**
     * position indexes recipientsList. Ticking stores the item under its id, unticking removes
     * that id, and the label then shows the new count.
     */
    override fun onItemChecked(position: Int, index: Int, checked: Boolean) {
        if (checked) {
            selectedItems[recipientsList[position].id] = recipientsList[position]
        } else {
            selectedItems.remove(recipientsList[position].id)
        }

        tv_batches_label.text = getString(R.string.batches_selected, selectedItems.size)
    }

    override fun onUsersLoaded(refresh: Boolean, users: ArrayList<ChatUser>, page: Int, totalPages: Int, hasMore: Boolean) {}
    override fun onNoData() {}
    override fun onFiltersLoaded(clear: Boolean, data: FiltersData) {
        // clear drops earlier pages, e.g. on a first load or a new query; otherwise the page is
        // appended.
        if (clear)
            recipientsList.clear()
        if (type == 1) {
            data.data.batchData?.batchesList?.let {
                recipientsList.addAll(data.data.batchData.batchesList)
            }
        } else  {
            data.data.courseData?.coursesList?.let {
                recipientsList.addAll(data.data.courseData.coursesList)
            }
        }
        // Needs setupRecyclerView to have run, which onCreate does before the first load.
        adapter!!.setSelectedItems(selectedItems)
        adapter!!.notifyDataSetChanged()
    }

    private fun setupRecyclerView() {
        recipients_recyclerview.layoutManager = LinearLayoutManager(this)
        adapter = FilterCheckboxAdapter(this, recipientsList, 0, true, this) {
            true
        }
        recipients_recyclerview.adapter = adapter

        recipients_recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Example: last visible position 19 gives 20. With 20 items, no load running and
                // more pages left, the next page is requested with the current query and without
                // clearing. The isLoading check stops repeat requests while the list keeps
                // scrolling.
                val visibleItemsCount = linearLayoutManager.findLastVisibleItemPosition() + 1
                val totalItems = recyclerView.adapter?.itemCount
                if (totalItems != null) {
                    if (visibleItemsCount == totalItems && (!presenter.isLoading()) && presenter.hasMore()) {
                        presenter.loadUsers(false, type.toString(), search_view.query.toString())
                    }
                }

            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_filters)
        type = intent.getIntExtra(ExtraKeys.TYPE, 0)
        // Callers must pass a HashMap under SELECTED_ITEMS; without it this cast throws.
        selectedItems = intent.getSerializableExtra(ExtraKeys.SELECTED_ITEMS) as HashMap<Int, UserType>
        // Must come before any presenter use below, since it injects presenter and attaches this
        // view.
        injectDependencies()
        setupToolbar()
        setupRecyclerView()
        presenter.loadUsers(true, type.toString(), null)
        setupSearch()
        setupDoneButton()
        tv_batches_label.text = getString(R.string.batches_selected, selectedItems.size)
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.title = getString(R.string.select_batches)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupSearch() {
        search_view.findViewById<View>(R.id.search_plate).setBackgroundColor(resources.getColor(R.color.white))
        // tv_search shows only while the search view is collapsed. The close listener returns
        // false, so the view still closes normally.
        search_view.setOnSearchClickListener { tv_search.visibility = View.GONE }
        search_view.setOnCloseListener {
            tv_search.visibility = View.VISIBLE
            false
        }
        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query reloads the unfiltered first page, but only once the adapter
                // exists. Any other text reloads page one filtered by that text, on every change.
                if (TextUtils.isEmpty(newText))
                    adapter?.let {
                        presenter.loadUsers(true, type.toString(), null)
                    }
                else
                    presenter.loadUsers(true, type.toString(), newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow acts as back, which finishes without RESULT_OK or the selected items.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupDoneButton() {
        done_button.setOnClickListener {
            val intent = Intent()
            intent.putExtra(ExtraKeys.SELECTED_ITEMS, selectedItems)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

}
