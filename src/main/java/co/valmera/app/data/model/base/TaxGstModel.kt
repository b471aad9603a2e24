package co.valmera.app.data.model.base

/**
 * A GST slab: its label and percent.
 */
data class TaxGstModel(val key: String, val value: Int)

/**
 * The GST slabs that the server offers.
 */
data class TaxSlabsModel(val data: ArrayList<TaxGstModel>? = null)
