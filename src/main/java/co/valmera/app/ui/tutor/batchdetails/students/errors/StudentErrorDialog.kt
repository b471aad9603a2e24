/*
 * A dialog that shows a refused-contacts report passed in through newInstance's arguments: a
 * heading, a description, one text line per refused contact, and two action buttons labelled from
 * the model. Each of the three actions dismisses the dialog first and then calls the listener. The
 * listener lives only in the field set by setListener, so with none set a tap just dismisses.
 */
package co.valmera.app.ui.tutor.batchdetails.students.errors

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel

/**
 * Tells that some contacts were refused and why; offers the full list, a resubmit, or help.
 */
class StudentErrorDialog : DialogFragment() {

    interface StudentErrorDialogListener {
        fun onViewErrorListClicked()
        fun onContactErrorsSubmitted(contactErrors: ArrayList<ContactErrorModel>)
        fun onHelpAndSupportClicked()
    }

    private var listener: StudentErrorDialogListener? = null

    fun setListener(listener: StudentErrorDialogListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_student_error, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The model must be in the arguments, so the dialog has to be made through newInstance.
        // Without it the !! throws.
        val model = requireArguments().getParcelable<StudentErrorModel>(ARG_MODEL)!!
        view.findViewById<TextView>(R.id.tv_error_heading).text = model.heading
        view.findViewById<TextView>(R.id.tv_error_description).text = model.description
        view.findViewById<TextView>(R.id.tv_error_contacts).text =
            model.errorList.joinToString("\n") { "${it.name ?: ""} ${it.mobile ?: ""}: ${it.error ?: ""}" }
        view.findViewById<Button>(R.id.btn_view_list).apply {
            text = model.cta1.text
            setOnClickListener {
                dismiss()
                listener?.onViewErrorListClicked()
            }
        }
        view.findViewById<Button>(R.id.btn_resubmit).apply {
            text = model.cta2.text
            setOnClickListener {
                dismiss()
                // Hands back the same refused list that the dialog showed.
                listener?.onContactErrorsSubmitted(model.errorList)
            }
        }
        view.findViewById<View>(R.id.tv_help).setOnClickListener {
            dismiss()
            listener?.onHelpAndSupportClicked()
        }
    }

    companion object {
        private const val ARG_MODEL = "arg_student_error_model"
        private const val ARG_BATCH_CODE = "arg_batch_code"

        /**
         * The model goes in as a Parcelable so the system can rebuild the dialog from its
         * arguments.
         */
        fun newInstance(model: StudentErrorModel, batchCode: String?) = StudentErrorDialog().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_MODEL, model)
                putString(ARG_BATCH_CODE, batchCode)
            }
        }
    }
}
