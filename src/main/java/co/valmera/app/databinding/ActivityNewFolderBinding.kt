/*
 * Inflates the new-folder screen and fetches its four views once, at construction. Each non-null
 * field needs its id present in the layout.
 */
package co.valmera.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of activity_new_folder.xml. */
class ActivityNewFolderBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val etFolderName: EditText = root.findViewById(R.id.etFolderName)
    val tvCategories: TextView = root.findViewById(R.id.tvCategories)
    val categoriesLayout: View = root.findViewById(R.id.categoriesLayout)

    companion object {
        // The constructor is private, so this is the only way to build the binding.
        fun inflate(inflater: LayoutInflater) =
            ActivityNewFolderBinding(inflater.inflate(R.layout.activity_new_folder, null, false))
    }
}
