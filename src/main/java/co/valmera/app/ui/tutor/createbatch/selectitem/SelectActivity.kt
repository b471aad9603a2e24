/*
 * Reads the list, the option type and the current pick from the launching intent. It shows the
 * list as single-choice rows with the current pick checked, and answers through the intent that
 * resultIntent builds. Both exits send the type and the list back, so the caller gets them again
 * whether or not an item was chosen.
 */
package co.valmera.app.ui.tutor.createbatch.selectitem

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants

/**
 * Picks one item (a batch's subject or faculty) from the list it is given. A pick returns OK, back
 * returns CANCELED; both hand back the option type and the list, a pick also the item.
 */
class SelectActivity : BaseActivity() {

    private lateinit var items: ArrayList<NameId>
    private var optionType: AppConstants.ADD_OPTION_TYPE? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_item)
        // A missing list gives an empty one, so the screen still opens, with no rows.
        items = intent.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
        optionType = intent.getSerializableExtra("param_add_option_type") as? AppConstants.ADD_OPTION_TYPE
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Only the Faculty type gets the faculty title; any other type, or none, gets the subject
        // title.
        supportActionBar?.title = getString(if (optionType == AppConstants.ADD_OPTION_TYPE.Faculty) R.string.select_faculty else R.string.select_subject)
        val selected = intent.getParcelableExtra<NameId>("param_selected_item")
        val list = findViewById<ListView>(R.id.lv_items)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, items.map { it.name ?: "" })
        // indexOfFirst gives -1 when no id matches, and takeIf then leaves every row unchecked.
        items.indexOfFirst { it.id == selected?.id }.takeIf { it >= 0 }?.let { list.setItemChecked(it, true) }
        // Inside, the cast picks the Parcelable overload of putExtra for the chosen item.
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, resultIntent().putExtra("param_selected_item", items[position] as Parcelable))
            finish()
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED, resultIntent())
        finish()
    }

    private fun resultIntent() = Intent()
        .putExtra("param_add_option_type", optionType)
        .putParcelableArrayListExtra("param_selectable_list", items)
}
