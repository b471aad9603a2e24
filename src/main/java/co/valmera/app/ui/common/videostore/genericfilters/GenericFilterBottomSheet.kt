/*
 * Builds the filter sheet in code from the filters set before it is shown: a title for each
 * filter, then either radio buttons for a range filter's spans or one check box per option. Each
 * control registers a deferred write in choices. Only Apply runs those writes, so closing the
 * sheet any other way leaves the filters unchanged. Apply then passes the filter list to the
 * listener.
 */
package co.valmera.app.ui.common.videostore.genericfilters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A sheet of filters: check boxes for a filter's options, one choice among a range filter's spans.
 * Apply writes the choices into the filters and hands them to the [Listener].
 */
class GenericFilterBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun onFiltersSelected(filters: ArrayList<FilterModel>)
    }

    private var listener: Listener? = null
    private var filters = ArrayList<FilterModel>()
    private val choices = ArrayList<() -> Unit>()

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** The filters to show; the sheet keeps its own list of them. */
    fun setFilters(filters: ArrayList<FilterModel>) {
        // Shallow copy: the list belongs to the sheet, but Apply still changes the caller's
        // FilterModel objects.
        this.filters = ArrayList(filters)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16dp converted to pixels; for example, 32 at density 2.0.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, padding, padding, padding) }
        // Cleared so that a recreated view does not run writes for old, detached controls.
        choices.clear()
        filters.forEach { filter ->
            root.addView(TextView(context).apply { text = filter.title; setPadding(0, padding / 2, 0, 0) })
            val options = filter.options ?: emptyList()
            // A null type compares as false here, so that filter gets check boxes.
            if (filter.type.equals("Range", ignoreCase = true)) {
                val group = RadioGroup(context)
                options.forEach { option ->
                    val span = option.name.split(",").mapNotNull { it.trim().toIntOrNull() }
                    val button = RadioButton(context).apply { text = option.name.replace(",", " - ") }
                    group.addView(button)
                    button.isChecked = span.size == 2 && span[0] == filter.selectedMin && span[1] == filter.selectedMax
                    choices.add {
                        if (button.isChecked && span.size == 2) {
                            filter.selectedMin = span[0]
                            filter.selectedMax = span[1]
                        }
                    }
                }
                // Inserted at index 0 so it runs before the buttons' writes: min and max are
                // zeroed, then the checked span, if any, sets them. With no span checked, both
                // stay 0.
                choices.add(0) { filter.selectedMin = 0; filter.selectedMax = 0 }
                root.addView(group)
            } else {
                options.forEach { option ->
                    val box = CheckBox(context).apply { text = option.name; isChecked = filter.selectedValues.containsKey(option.name) }
                    root.addView(box)
                    // Checking adds the name with true and unchecking removes it, so
                    // selectedValues holds exactly the boxes checked at Apply.
                    choices.add { if (box.isChecked) filter.selectedValues[option.name] = true else filter.selectedValues.remove(option.name) }
                }
            }
        }
        root.addView(Button(context).apply {
            id = R.id.tv_apply
            text = getString(R.string.apply)
            setOnClickListener {
                choices.forEach { it() }
                listener?.onFiltersSelected(this@GenericFilterBottomSheet.filters)
                dismiss()
            }
        })
        return ScrollView(context).apply { addView(root) }
    }
}
