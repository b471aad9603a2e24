/*
 * A bottom sheet telling a tutor that the feature needs the pro plan. Its only button closes it.
 */
package co.valmera.app.ui.tutor.upgradepro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Tells a tutor without the pro plan that the feature needs it.
 */
class UpgradeProTutorFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_upgrade_pro_tutor, container, false).apply {
            // The action button only dismisses the sheet and opens no purchase flow.
            findViewById<View>(R.id.btn_action).setOnClickListener { dismiss() }
        }

    companion object {
        /**
         * A tag for showing the sheet through a FragmentManager.
         */
        const val TAG = "UpgradeProTutorFragment"
    }
}
