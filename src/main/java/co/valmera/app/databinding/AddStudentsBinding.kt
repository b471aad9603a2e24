/*
 * Inflates the add-students screen and fetches its toolbar and the frame_layout container once,
 * through the private constructor that only inflate calls.
 */
package co.valmera.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of add_students.xml. */
class AddStudentsBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val frameLayout: FrameLayout = root.findViewById(R.id.frame_layout)

    companion object {
        fun inflate(inflater: LayoutInflater) = AddStudentsBinding(inflater.inflate(R.layout.add_students, null, false))
    }
}
