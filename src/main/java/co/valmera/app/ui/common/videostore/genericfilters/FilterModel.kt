package co.valmera.app.ui.common.videostore.genericfilters

/**
 * One filter of a list: its title, the query key it sets, its type ("Range" picks one min,max
 * span of its options; others pick any of their options) and what the user picked.
 */
class FilterModel(
    val title: String? = null,
    val key: String = "",
    val type: String? = null,
    val options: List<Option>? = null,
    var rangeMin: Int = 0,
    var rangeMax: Int = 0
) {
    /** The picked options' names (for a non-range filter). */
    val selectedValues: HashMap<String, Boolean> = HashMap()
    var selectedMin: Int = 0
    var selectedMax: Int = 0

    /** An option; a range option's name is "min,max". */
    class Option(val name: String = "")
}
