/*
 * Binds the manual-contact screen by looking up each view once, at construction. The activity root
 * comes first, then the included details block, whose own binding searches only inside that block.
 * Every field is non-null, so a layout lacking any of these ids fails when the binding is built.
 */
package co.valmera.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import co.valmera.app.R

/** View binding of activity_add_contact_manually.xml and its included layout_enter_details.xml. */
class ActivityAddContactManuallyBinding private constructor(val root: View) {
    val llEnterDetails = LayoutEnterDetailsBinding(root.findViewById(R.id.llEnterDetails))

    companion object {
        // With no parent, the root's layout_ attributes produce no LayoutParams until the view is
        // attached.
        fun inflate(inflater: LayoutInflater) =
            ActivityAddContactManuallyBinding(inflater.inflate(R.layout.activity_add_contact_manually, null, false))
    }
}

/** View binding of layout_enter_details.xml. */
class LayoutEnterDetailsBinding(val root: View) {
    val etName: EditText = root.findViewById(R.id.etName)
    val etMobile: EditText = root.findViewById(R.id.etMobile)
    val etEmail: EditText = root.findViewById(R.id.etEmail)
    val mobileContainer: View = root.findViewById(R.id.mobileContainer)
    val emailContainer: View = root.findViewById(R.id.emailContainer)
}
