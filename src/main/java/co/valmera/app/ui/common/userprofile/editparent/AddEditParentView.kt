/*
 * Contract the presenter uses to read the country ISO and to report a finished save.
 */
package co.valmera.app.ui.common.userprofile.editparent

import co.valmera.app.ui.base.MvpView

interface AddEditParentView : MvpView {
    fun fillContactDetails(name: String, mobile: String)
    fun getCountryIso(): String
    fun onSaveSuccess()
}
