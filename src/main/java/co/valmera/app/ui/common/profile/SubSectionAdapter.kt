/*
 * Each row is either a file row or a text row. A file row shows the file's name, opens it through
 * onUploadClicked, and can be cleared through clearItemValue. A text row gets a keyboard that fits
 * the field's type. Every edit writes the text into the item and reports it to the view with
 * notifyAdapter false.
 */
package co.valmera.app.ui.common.profile

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.utils.AppConstants.FeatureToggle
import co.valmera.app.utils.AppConstants.FieldType

/**
 * The fields of a profile section being edited: an input per editable field (typed by its
 * FieldType), the value alone otherwise; a file field opens its file, and can be cleared.
 */
class SubSectionAdapter(
    private val items: ArrayList<InfoItemModel>,
    private val context: Context,
    private val view: EditUserProfileView
) : RecyclerView.Adapter<SubSectionAdapter.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label: TextView = itemView.findViewById(R.id.tv_sub_section_name)
        val input: EditText = itemView.findViewById(R.id.et_sub_section_value)
        val fileName: TextView = itemView.findViewById(R.id.tv_sub_section_file)
        val clear: TextView = itemView.findViewById(R.id.tv_sub_section_clear)
        var watcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_sub_section, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val editable = item.isValueEditable == FeatureToggle.YES.value
        holder.label.text = item.subSectionName
        // Holders are recycled, so the watcher from the last binding is removed first. Otherwise
        // setText and later typing would write into the item that this holder showed before.
        holder.input.removeTextChangedListener(holder.watcher)
        if (item.isFile == FeatureToggle.YES.value) {
            holder.input.visibility = View.GONE
            holder.fileName.visibility = View.VISIBLE
            // Shows only the part after the last '/'. For example, ".../docs/cv.pdf" shows
            // "cv.pdf". A value without '/' is shown whole.
            holder.fileName.text = item.value?.substringAfterLast('/')
            // The position is read when the row is tapped, because the row may have moved since it
            // was bound.
            holder.fileName.setOnClickListener { view.onUploadClicked(items[holder.adapterPosition]) }
            // The clear button appears only for editable fields that hold a value.
            holder.clear.visibility = if (editable && !item.value.isNullOrEmpty()) View.VISIBLE else View.GONE
            holder.clear.setOnClickListener { view.clearItemValue(holder.adapterPosition) }
            // File rows return before a watcher is attached, so their hidden input never reports
            // edits.
            return
        }
        holder.fileName.visibility = View.GONE
        holder.clear.visibility = View.GONE
        holder.input.visibility = View.VISIBLE
        holder.input.isEnabled = editable
        // Any type not listed here falls back to plain text.
        holder.input.inputType = when (item.type) {
            FieldType.EMAIL.value -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            FieldType.PERCENT.value -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            FieldType.URL_LINK.value -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            FieldType.MOBILE.value -> InputType.TYPE_CLASS_PHONE
            else -> InputType.TYPE_CLASS_TEXT
        }
        // setText runs before the new watcher is attached, so filling the field does not count as
        // an edit.
        holder.input.setText(item.value)
        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val at = holder.adapterPosition
                // Edits that arrive while the row has no position, such as during removal, are
                // ignored.
                if (at == RecyclerView.NO_POSITION) return
                // The text is written into the shared item in place. notifyAdapter is false
                // because the row already shows what was typed.
                view.onItemUpdated(at, items[at].apply { value = s?.toString() }, false)
            }
        }
        holder.input.addTextChangedListener(holder.watcher)
    }

    override fun getItemCount(): Int = items.size
}
