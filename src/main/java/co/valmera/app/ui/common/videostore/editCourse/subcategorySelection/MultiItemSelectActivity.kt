/*
 * Shows the selectable items as a multiple-choice list and checks the ones already selected. On
 * done it returns the checked items, along with the category id and position copied from the
 * launching intent. The ListView's own checked state is the selection, and nothing else tracks it.
 */
package co.valmera.app.ui.common.videostore.editCourse.subcategorySelection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_item_checklist.*

/**
 * Picks several items of a list (a category's subcategories) and returns them with the
 * category id and row position it was opened for.
 */
class MultiItemSelectActivity : BaseActivity() {

    private var items: ArrayList<NameId> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_checklist)
        title = intent.getStringExtra(PARAM_TITLE)
        // A missing extra gives an empty list, so the screen shows no rows instead of failing.
        items = intent.getParcelableArrayListExtra(PARAM_SELECTABLE_LIST) ?: arrayListOf()
        val selected = intent.getParcelableArrayListExtra<NameId>(PARAM_SELECTED_ITEMS) ?: arrayListOf()
        // Multiple-choice mode makes the ListView keep a checked flag for each row, and done reads
        // those flags back.
        lv_items.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        lv_items.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, items)
        // Items are matched by id, not identity, because unparceled items are new objects.
        items.forEachIndexed { i, item -> lv_items.setItemChecked(i, selected.any { it.id == item.id }) }
        b_done.setOnClickListener {
            // Checked rows come back in list order, not in the order they were tapped; for
            // example, rows 0 and 2 checked return items[0] and then items[2].
            val chosen = ArrayList(items.filterIndexed { i, _ -> lv_items.isItemChecked(i) })
            // Category id and position are -1 when the launching intent did not carry them.
            setResult(Activity.RESULT_OK, Intent()
                .putParcelableArrayListExtra(PARAM_SELECTED_ITEMS, chosen)
                .putExtra(PARAM_CAT_ID, intent.getIntExtra(PARAM_CAT_ID, -1))
                .putExtra(PARAM_POS, intent.getIntExtra(PARAM_POS, -1)))
            finish()
        }
    }

    companion object {
        const val PARAM_SELECTABLE_LIST = "param_selectable_list"
        const val PARAM_SELECTED_ITEMS = "param_selected_items"
        const val PARAM_CAT_ID = "PARAM_CAT_ID"
        const val PARAM_POS = "PARAM_POS"
        const val PARAM_TITLE = "PARAM_TITLE"

        fun createIntent(context: Context, selectable: ArrayList<NameId>, selected: ArrayList<NameId>, type: Int,
                         catId: Int, pos: Int, title: String): Intent =
            Intent(context, MultiItemSelectActivity::class.java)
                .putParcelableArrayListExtra(PARAM_SELECTABLE_LIST, selectable)
                .putParcelableArrayListExtra(PARAM_SELECTED_ITEMS, selected)
                .putExtra("PARAM_TYPE", type)
                .putExtra(PARAM_CAT_ID, catId)
                .putExtra(PARAM_POS, pos)
                .putExtra(PARAM_TITLE, title)
    }
}
