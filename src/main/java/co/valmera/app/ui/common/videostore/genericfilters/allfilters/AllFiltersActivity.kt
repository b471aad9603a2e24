/*
 * Presents a paged list of filter options for one filter type and hands the chosen options back to
 * the caller as an activity result. Extras from the launching intent supply the type id, title,
 * check or radio mode and any options already chosen, which seed a shared map that both the
 * adapter and the selection callback work on. Loading goes through the presenter, which calls back
 * into setFilters and the refresh indicator methods. A first page is loaded in onCreate, further
 * pages load as the list is scrolled to its end, and typed search text or a swipe-refresh replaces
 * the list.
 */
package co.valmera.app.ui.common.videostore.genericfilters.allfilters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.genericfilters.FilterAdapter
import co.valmera.app.utils.AppConstants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.activity_all_filters.*
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class AllFiltersActivity : BaseActivity(), FilterView {

    @Inject
    lateinit var presenter: FilterPresenter<FilterView>
    private var title: String? = null
    var filterType: String? = null
    var adapter: FilterAdapter? = null
    /**
     * Stays -1 when the intent carries no EXTRA_TYPE_ID, and every presenter fetch passes it on.
     */
    var typeId = -1
    /**
     * Chosen options keyed by their id; this is the map returned under SELECTED_IDS when Done is
     * pressed.
     */
    var selectedItems: HashMap<Int, NameId> = HashMap()
    var position: Int? = null
    private var searchEditText: EditText? = null
    /**
     * Fed by the search box on each text change and debounced in onCreate before a search fetch
     * runs.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null

    companion object {
        /**
         * Errors end the Rx subscription, so searching by typing stops after one is printed here.
         */
        fun onSearchError(e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun onDoneClicked(view: View) {
        val intent = Intent()
        // POSITION is echoed back unchanged, so the caller can match the result to the entry it
        // opened this screen for.
        intent.putExtra("SELECTED_IDS", selectedItems)
        intent.putExtra("POSITION", position)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun searchFilters(s: String?) {
        presenter.fetchFilters(true, s, typeId)
    }

    private fun refreshList() {
        // Passing true replaces the list. Clearing the box also pushes an empty query through the
        // debounce, so a second fetch with "" follows 750 ms later.
        presenter.fetchFilters(true, null, typeId)
        searchEditText?.setText("")
    }

    override fun setFilters(replaceData: Boolean, list: java.util.ArrayList<NameId>) {
        adapter?.updateFilters(replaceData, list)
    }

    override fun showRefreshing() {
        // The guard keeps repeated presenter calls from restarting the spinner, and hideRefreshing
        // below keeps the same rule in reverse.
        if (!swipeRefreshLayoutAllFilters.isRefreshing) {
            swipeRefreshLayoutAllFilters.setRefreshing(true)
        }
    }

    override fun hideRefreshing() {
        if (swipeRefreshLayoutAllFilters.isRefreshing) {
            swipeRefreshLayoutAllFilters.setRefreshing(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_filters)
        if (intent != null) {
            typeId = intent.getIntExtra("EXTRA_TYPE_ID", -1)
            title = intent.getStringExtra("EXTRA_TITLE")
            filterType = intent.getStringExtra("EXTRA_TYPE")
            // Keys are read back as Number and converted to Int, so the map is rebuilt with Int
            // keys whatever numeric type they arrive as.
            if (intent.getSerializableExtra("SELECTED_IDS") != null && intent.getSerializableExtra("SELECTED_IDS") is HashMap<*, *>) {
                val selectedHashMap = intent.getSerializableExtra("SELECTED_IDS") as HashMap<*, *>
                selectedHashMap.entries.forEach {
                    selectedItems[(it.key as Number).toInt()] = it.value as NameId
                }
            } else {
                selectedItems = HashMap()
            }
            position = intent.getIntExtra("POSITION", -1)
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(title ?: "")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        et_search?.let { editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Before searchSubject is created later in onCreate, the safe call drops any text
                // change.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    searchSubject?.onNext(s?.toString() ?: "")
                }
            })
            searchEditText = editText
        }
        // Injection and attach have to come before the first presenter call in this method.
        getActivityComponent().inject(this)
        presenter.onAttach(this)
        swipeRefreshLayoutAllFilters.setOnRefreshListener { refreshList() }
        rvAllFilters?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Request the next page once the last item is visible
                val visibleItemCount = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() + 1
                // Example: with 20 items loaded and index 19 as the last visible one, 19 + 1 ==
                // 20, so the next page is appended (false) using the current search text, unless a
                // load is running or no more pages exist.
                if (visibleItemCount == rvAllFilters?.adapter?.itemCount && !presenter.isLoading() && presenter.hasMoreItems()) {
                    presenter.fetchFilters(false, searchEditText?.text.toString(), typeId)
                }
            }
        })
        // Only "radio" gives single choice. "check", null or any other value gives check boxes.
        adapter = FilterAdapter(-1, false, if (filterType == "check") AppConstants.SelectionType.CHECK else if (filterType == "radio") AppConstants.SelectionType.RADIO else AppConstants.SelectionType.CHECK, ArrayList(), object : FilterAdapter.FilterItemListener {
            override fun onItemSelected(keyInt: Int, selectedItem: NameId, isAdd: Boolean) {
                // Radio mode keeps exactly one entry, and the full redraw clears the mark on the
                // row picked before.
                if (filterType.equals("radio", ignoreCase = true)) {
                    selectedItems.clear()
                    selectedItems[selectedItem.id] = selectedItem
                    adapter?.notifyDataSetChanged()
                } else if (filterType.equals("check", ignoreCase = true)) {
                    // With a filterType other than "check" or "radio", the adapter still shows
                    // check boxes but the map is never changed here.
                    if (isAdd) selectedItems[selectedItem.id] = selectedItem else selectedItems.remove(selectedItem.id)
                }
            }

            override fun onCategoryClicked(categoryClickedId: Int, subCategoryClickedId: Int, previousActiveCategoryPosition: Int, catId: Int, subCatId: Int) {}
        })
        adapter?.setSelectedItems(selectedItems)
        rvAllFilters?.layoutManager = LinearLayoutManager(this)
        rvAllFilters?.adapter = adapter
        // First page, appended (false) to the empty adapter with no search text.
        presenter.fetchFilters(false, null, typeId)
        // Typed search text is debounced before it is sent to the presenter
        searchSubject = PublishSubject.create<String>()
        // Debounce emits only the last text after 750 ms of quiet. Typing "abc" quickly gives one
        // fetch for "abc", and its results are delivered on the main thread.
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
            searchFilters(it)
        }, {
            onSearchError(it)
        })
        btn_done.setOnClickListener { view ->
            onDoneClicked(view)
        }
    }

    override fun onDestroy() {
        // The subject is completed and the subscription disposed before the presenter detaches, so
        // a pending debounced search cannot call it afterwards.
        searchSubject?.onComplete()
        if (searchDisposable?.isDisposed == false) {
            searchDisposable?.dispose()
        }
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
