/*
 * Shows a course's reseller permissions as a multiple-choice list, ticked where status is 1. On
 * done, it writes the ticks back into the same objects and returns them as the result under the
 * key they came in with.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview.permissions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_item_checklist.*

/**
 * Turns a course's reseller permissions on or off and returns the list.
 */
class CourseResellPermissionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_checklist)
        title = intent.getStringExtra("PARAM_COURSE_NAME")
        val permissions = intent.getParcelableArrayListExtra<ResellPermissionModel>("PARAM_PERMISSIONS_LIST") ?: arrayListOf()
        lv_items.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // Row i holds permission i, shown by its label, or by its key when the label is null. The
        // write-back relies on that order.
        lv_items.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, permissions.map { it.label ?: it.key })
        permissions.forEachIndexed { i, p -> lv_items.setItemChecked(i, p.status == 1) }
        b_done.setOnClickListener {
            // For example, a ticked row sets status 1 and an unticked row sets 0, whatever the
            // status was before.
            permissions.forEachIndexed { i, p -> p.status = if (lv_items.isItemChecked(i)) 1 else 0 }
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_PERMISSIONS_LIST", permissions))
            finish()
        }
    }
}
