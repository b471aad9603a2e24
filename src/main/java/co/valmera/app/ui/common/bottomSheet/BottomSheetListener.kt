package co.valmera.app.ui.common.bottomSheet

/** Told which item of an options sheet was tapped; [param] is the sheet's tag. */
interface BottomSheetListener {
    fun onBottomSheetItemSelected(dto: MyBottomSheetDTO, param: String?)
}
