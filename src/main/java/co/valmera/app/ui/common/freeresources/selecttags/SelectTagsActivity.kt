/*
 * Shows tags as check boxes and lets the user tick them or, when allowed, add a new one on the
 * server. Each check box writes straight into its NameId, so the tags list is both what is shown
 * and what is returned. Done puts the whole list, ticked and unticked, into the result. A tag
 * added on the server comes back ticked and is appended to both the list and the screen.
 */
package co.valmera.app.ui.common.freeresources.selecttags

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.services.ResourcesService
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks tags from the list passed in (`param_selectable_list`, the selected ones checked); with
 * `PARAM_SHOW_ADD_OPTION` a new tag can be added on the server. Done returns the whole list with
 * the choices marked, as `PARAM_ITEMS`.
 */
class SelectTagsActivity : BaseActivity() {

    /**
     * Holds the same NameId objects that the check boxes change, so at Done its contents reflect
     * every tick.
     */
    private val tags = ArrayList<NameId>()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_tags)
        // A missing extra gives an empty list and no rows.
        tags.addAll(intent.getParcelableArrayListExtra<NameId>("param_selectable_list") ?: arrayListOf())
        tags.forEach { addRow(it) }
        findViewById<View>(R.id.ll_add_tag).visibility =
            if (intent.getBooleanExtra("PARAM_SHOW_ADD_OPTION", false)) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btn_add_tag).setOnClickListener { addTag() }
        findViewById<Button>(R.id.btn_tags_done).setOnClickListener {
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_ITEMS", tags))
            finish()
        }
    }

    private fun addRow(tag: NameId) {
        findViewById<LinearLayout>(R.id.ll_tags).addView(CheckBox(this).apply {
            text = tag.name
            isChecked = tag.isSelected()
            // The tag is changed in place; no separate selection is kept.
            setOnCheckedChangeListener { _, checked -> tag.setIsSelected(checked) }
        })
    }

    private fun addTag() {
        val field = findViewById<EditText>(R.id.et_new_tag)
        val name = field.text.toString().trim()
        // A blank or whitespace-only name is ignored and no request is sent.
        if (name.isEmpty()) return
        showLoading()
        disposables.add(getDataManager().getService(ResourcesService::class.java)
            .addTag(JsonObject().apply { addProperty("name", name) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ tag ->
                hideLoading()
                // The field is emptied only on success, so a failed add keeps the typed name for
                // another try.
                field.setText("")
                // A newly added tag counts as chosen.
                tag.setIsSelected(true)
                tags.add(tag)
                addRow(tag)
            }, {
                hideLoading()
                handleError(it)
            }))
    }

    override fun onDestroy() {
        // Disposes an add still in flight so that its callback does not touch views after the
        // activity is destroyed.
        disposables.clear()
        super.onDestroy()
    }
}
