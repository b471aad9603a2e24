/*
 * The edit-profile screen as the adapter and its presenter call it: a field that was edited or
 * cleared (by row position), a tap on a file field, and the answer from the save.
 */
package co.valmera.app.ui.common.profile

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.ui.base.MvpView

interface EditUserProfileView : MvpView {
    fun onItemUpdated(position: Int, item: InfoItemModel, notifyAdapter: Boolean)
    fun clearItemValue(position: Int)
    fun onUploadClicked(item: InfoItemModel)
    fun onProfileSaved(response: BaseResponseModel)
}
