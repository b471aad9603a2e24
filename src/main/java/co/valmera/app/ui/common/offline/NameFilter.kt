package co.valmera.app.ui.common.offline

import android.widget.Filter

/** The offline lists' search: the [items] whose name holds the typed text (any case), handed to [publish] with the text. */
fun <T> nameFilter(items: List<T>, name: (T) -> String?, publish: (String, List<T>) -> Unit) = object : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val text = constraint?.toString().orEmpty()
        val matches = items.filter { text.isEmpty() || name(it)?.contains(text, ignoreCase = true) == true }
        return FilterResults().apply { values = matches; count = matches.size }
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence?, results: FilterResults) =
        publish(constraint?.toString().orEmpty(), results.values as List<T>)
}
