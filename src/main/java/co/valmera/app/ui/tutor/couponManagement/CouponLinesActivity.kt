/*
 * A base screen for coupon pages that each show one ListView of text lines. onCreate sets up the
 * toolbar with the subclass's title and then calls load, which subclasses either replace or keep.
 * The default load reads the coupon code from the intent and kind from the subclass, and shows the
 * answer's data array as strings. Without either value it sends no request. Subclasses do their
 * network work through call: results come back on the main thread, and every subscription is
 * cleared in onDestroy, so no callback runs after the screen is destroyed.
 */
package co.valmera.app.ui.tutor.couponManagement

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.network.services.CouponService
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A coupon screen that lists lines from the backend: by default the lines of [kind] of the coupon
 * that PARAM_COUPON_CODE names.
 */
abstract class CouponLinesActivity : BaseActivity() {

    @get:StringRes
    abstract val titleRes: Int

    /** The coupon's lines to show ("history", "usage", "students", "courses"), or null. */
    open val kind: String? = null

    protected val service: CouponService get() = getDataManager().getService(CouponService::class.java)
    protected val couponCode: String? get() = intent.getStringExtra("PARAM_COUPON_CODE")
    /**
     * Set in onCreate before load, so subclasses may use it from load onward.
     */
    protected lateinit var list: ListView
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_lines)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(titleRes)
        list = findViewById(R.id.lv_coupon_lines)
        list.emptyView = findViewById(R.id.tv_coupon_lines_empty)
        load()
    }

    open fun load() {
        // Returns without a request when the intent has no PARAM_COUPON_CODE.
        val code = couponCode ?: return
        val kind = kind ?: return
        // Expects an answer whose data is an array of strings, such as {"data": ["a", "b"]}.
        call(service.getLines(code, kind)) { answer -> showLines(answer.getAsJsonArray("data").map { it.asString }) }
    }

    protected fun showLines(lines: List<String>, choiceMode: Int = ListView.CHOICE_MODE_NONE) {
        list.choiceMode = choiceMode
        // Any mode other than NONE gets the check-box row layout, single choice included.
        val row = if (choiceMode == ListView.CHOICE_MODE_NONE) android.R.layout.simple_list_item_1 else android.R.layout.simple_list_item_multiple_choice
        list.adapter = ArrayAdapter(this, row, lines)
        // Sets the empty text's visibility directly as well as through the list's empty view.
        findViewById<TextView>(R.id.tv_coupon_lines_empty).visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Runs [observable] off the main thread; its answer goes to [onSuccess], a failure's message to a toast. */
    protected fun <T : Any> call(observable: Observable<T>, onSuccess: (T) -> Unit) {
        disposables.add(observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSuccess(it) }, { hideLoading(); showError(it.message) }))
    }

    /**
     * For answers whose data is an array of objects. Subclasses use it when a line needs more than
     * one field.
     */
    protected fun JsonObject.items(): List<JsonObject> = getAsJsonArray("data").map { it.asJsonObject }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
