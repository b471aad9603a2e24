package co.valmera.app.ui.common.bottomSheet

import androidx.fragment.app.FragmentManager

/**
 * Shows one options sheet at a time for a screen and closes it on demand.
 */
class BottomSheetManager(private val fragmentManager: FragmentManager, private val listener: BottomSheetListener) {

    private var sheet: MyBottomSheetDialogFragment? = null

    fun showBottomSheet(items: List<MyBottomSheetDTO>, tag: String) {
        dismiss()
        sheet = MyBottomSheetDialogFragment(fragmentManager, listener, true).also {
            it.setItems(items)
            it.show(fragmentManager, tag)
        }
    }

    fun dismiss() {
        sheet?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
        sheet = null
    }
}
