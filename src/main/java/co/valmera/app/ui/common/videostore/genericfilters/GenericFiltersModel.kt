package co.valmera.app.ui.common.videostore.genericfilters

/** The filters that the backend offers for a list. */
class GenericFiltersModel(val data: Data? = null) {
    class Data(val filters: ArrayList<FilterModel>? = null)
}
