package co.valmera.app.data.model.videostore.filters

import co.valmera.app.data.model.base.NameId

/**
 * A page of one filter type's values, and whether more follow.
 */
class FilterValuesModel {
    var data: Data? = null

    class Data {
        var list: ArrayList<NameId>? = null
        var hasMore: Int = 0
    }
}
