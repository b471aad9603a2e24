/*
 * The callbacks the course editor gets from EditCoursePresenter: the GST slabs and then the
 * overview, the categories, and the update's result as a message or an error text.
 */
package co.valmera.app.ui.common.course.edit

import co.valmera.app.data.model.base.TaxGstModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel.CategoryResponse
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewModel
import co.valmera.app.ui.base.MvpView

/**
 * The course editor as its presenter drives it.
 */
interface EditCourseView : MvpView {
    fun onOverviewFetched(data: OverViewModel?)
    fun onCourseUpdateError(message: String?)
    fun onCategoriesFetched(categories: ArrayList<CategoryResponse>?)
    fun onCourseUpdated(message: String?)
    fun onSubCategoriesFetched(subCategories: ArrayList<CategoryResponse>?)
    fun onTaxValuesFetched(taxValuesArray: ArrayList<TaxGstModel>)
}
