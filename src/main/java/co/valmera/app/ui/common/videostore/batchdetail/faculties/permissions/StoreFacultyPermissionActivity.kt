/*
 * Shows one faculty permission model sent by the calling screen: a back arrow that finishes the
 * activity, a toolbar title and the permissions as a bulleted list.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionModel
import co.valmera.app.ui.base.BaseActivity

/**
 * What a course's faculties may do, as the faculties screen passes it (`param_faculty_permission`).
 */
class StoreFacultyPermissionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_faculty_permission)
        val model = intent.getSerializableExtra("param_faculty_permission") as? FacultyPermissionModel
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { finish() }
        // The title falls back to text. With no model, both the title and the list are empty.
        toolbar.title = model?.title ?: model?.text
        // Each permission becomes its own bullet line, so [Edit, Delete] reads "• Edit" followed
        // by "• Delete".
        findViewById<TextView>(R.id.tv_faculty_permissions).text =
            model?.permissions?.joinToString("\n") { "• $it" }
    }
}
