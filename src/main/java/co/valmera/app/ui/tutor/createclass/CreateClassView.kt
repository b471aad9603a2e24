package co.valmera.app.ui.tutor.createclass

import co.valmera.app.ui.base.MvpView

/**
 * The create-class and update-class screens, as [ClassPresenter] drives them.
 */
interface CreateClassView : MvpView {
    fun onTimingSaved() {}
    fun refreshSubjectText() {}
    fun refreshFacultyText() {}
    fun onDataLoaded() {}
    fun onDataEmpty() {}
    fun onUpdateSuccess() {}
    fun showProgress() {}
    fun hideProgress() {}
    fun onError() {}
    fun onRetry() {}
}
