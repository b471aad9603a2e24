/*
 * Inflates the student error list screen and fetches its views once, in declaration order, when
 * inflate constructs it: the toolbar, the list, the header and count texts, and the footer button,
 * divider and description.
 */
package co.valmera.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of activity_student_error_list_info.xml. */
class ActivityStudentErrorListInfoBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val errorRecycler: RecyclerView = root.findViewById(R.id.errorRecycler)
    val headerText: TextView = root.findViewById(R.id.headerText)
    val errorCountText: TextView = root.findViewById(R.id.errorCountText)
    val footerButton: Button = root.findViewById(R.id.footerButton)
    val footerDivider: View = root.findViewById(R.id.footerDivider)
    val footerDescription: TextView = root.findViewById(R.id.footerDescription)

    companion object {
        // The constructor is private, so this is the only way in; inflating without a parent
        // leaves the root without LayoutParams until it is attached.
        fun inflate(inflater: LayoutInflater) =
            ActivityStudentErrorListInfoBinding(inflater.inflate(R.layout.activity_student_error_list_info, null, false))
    }
}
