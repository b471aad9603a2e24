/*
 * Binds one row per test section with its name and, when enabled, its scored and maximum marks.
 * Rows can forward taps to a single listener that receives neither the section nor its position.
 */
package co.valmera.app.ui.tests.sections

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.tests.student.TestSectionModel
import java.util.Locale

/**
 * A test attempt's sections with the marks scored in each; [showMarks] shows them, and where
 * [clickable] a tap goes to [listener].
 */
class TestSectionsAdapter(
    private val context: Context,
    private val sections: ArrayList<TestSectionModel>,
    private val clickable: Boolean,
    private val showMarks: Boolean,
    private val listener: SectionClickListener
) : RecyclerView.Adapter<TestSectionsAdapter.ViewHolder>() {

    interface SectionClickListener {
        fun onSectionsClick()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_section_name)
        val marks: TextView = view.findViewById(R.id.tv_section_marks)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_test_section, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val section = sections[position]
        holder.name.text = section.name
        holder.marks.visibility = if (showMarks) View.VISIBLE else View.GONE
        // Two decimals in the default locale, so 7.5 of 10 reads "7.50 /10.00" where the decimal
        // separator is a point; the text is set even when hidden.
        holder.marks.text = String.format(Locale.getDefault(), "%.2f /%.2f", section.scoredMarks, section.maxMarks)
        // The listener carries no position, so every row reports the same tap.
        if (clickable) holder.itemView.setOnClickListener { listener.onSectionsClick() }
    }

    override fun getItemCount(): Int = sections.size
}
