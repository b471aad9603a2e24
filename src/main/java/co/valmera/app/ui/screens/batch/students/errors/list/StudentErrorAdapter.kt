/*
 * Shows each refused contact with its name, reason and an editable mobile number. Edits are
 * written straight into the ContactErrorModel objects of the list the adapter was given, so that
 * list holds the corrections afterwards.
 */
package co.valmera.app.ui.screens.batch.students.errors.list

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.student.ContactErrorModel

/**
 * The refused contacts, each with its reason; a mobile number can be corrected in place.
 */
class StudentErrorAdapter(private val errors: ArrayList<ContactErrorModel>) : RecyclerView.Adapter<StudentErrorAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_student_error, parent, false))

    override fun getItemCount(): Int = errors.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(errors[position])
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.tv_contact_name)
        private val mobile: EditText = view.findViewById(R.id.et_contact_mobile)
        private val error: TextView = view.findViewById(R.id.tv_contact_error)
        /**
         * The model that edits go to; null while a row is being rebound.
         */
        private var item: ContactErrorModel? = null

        init {
            // Added once per holder rather than on each bind, so recycled holders never stack
            // watchers.
            mobile.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // A cleared field stores an empty string, not null.
                    item?.mobile = s?.toString()
                }
            })
        }

        fun bind(model: ContactErrorModel) {
            // Cleared first because setText fires the watcher; without this the new row's number
            // would be written into the previously bound model.
            item = null
            name.text = model.name
            mobile.setText(model.mobile)
            error.text = model.error
            item = model
        }
    }
}
