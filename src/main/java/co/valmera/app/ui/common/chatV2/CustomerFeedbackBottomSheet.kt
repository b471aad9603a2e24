/*
 * Shows a feedback form as a bottom sheet and reports the user's choices to a listener. The form
 * comes from the serialized model in the arguments, or later from updateFeedback, and bind redraws
 * the title, the subtitle and one check box per option. The selected set keeps the ticked options
 * in the order they were ticked. Each tick sends the form id with a copy of the selection, and
 * submit sends the selected ids joined by commas, the trimmed comment and the model's deep link.
 * The submit button is enabled only while something is ticked, and not while loading is shown.
 */
package co.valmera.app.ui.common.chatV2

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackModel
import co.valmera.app.data.model.feedback.Option
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The feedback form as a bottom sheet: the question, its answers as check boxes and an optional
 * comment. Choices and the submission go to [Listener]; cancelling the sheet is [Listener.onExit].
 */
class CustomerFeedbackBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun onAnswerSelected(optionId: Int, set: HashSet<Option>)
        fun onExit()
        fun onFeedbackSubmitted(selectedId: String?, comment: String?, deeplink: DeeplinkModel?)
    }

    /**
     * Set by the host through setListener; while it is null, ticks, submissions and cancels are
     * dropped.
     */
    private var listener: Listener? = null
    private var model: CustomerFeedbackModel? = null
    /**
     * LinkedHashSet keeps tick order, so the joined ids on submit follow it: ticking option 7 and
     * then option 3 sends "7,3".
     */
    private val selected = LinkedHashSet<Option>()

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setCancellable(cancellable: Boolean) {
        isCancelable = cancellable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_customer_feedback_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument, or one of another type, leaves model null, and bind then draws
        // nothing.
        model = arguments?.getSerializable(ARG_MODEL) as? CustomerFeedbackModel
        view.findViewById<Button>(R.id.btn_feedback_submit).setOnClickListener {
            val comment = view.findViewById<EditText>(R.id.et_feedback_comment).text.toString().trim()
            // A blank comment is sent as an empty string; the ids come from this sheet's own
            // selection, not from what the listener stored.
            listener?.onFeedbackSubmitted(selected.joinToString(",") { it.id.toString() }, comment, model?.deeplink)
        }
        bind()
    }

    /** Shows [feedback] in place of the current form. */
    fun updateFeedback(feedback: CustomerFeedbackModel) {
        model = feedback
        // The old selection belongs to the old form's options, so it is cleared before rebinding;
        // otherwise submit would carry ids from the previous question.
        selected.clear()
        bind()
    }

    private fun bind() {
        // Returns early when there is no view yet or no model.
        val view = view ?: return
        val form = model ?: return
        view.findViewById<TextView>(R.id.tv_feedback_title).text = form.title
        view.findViewById<TextView>(R.id.tv_feedback_subtitle).text = form.subTitle
        val options = view.findViewById<LinearLayout>(R.id.ll_feedback_options)
        // Drops the previous check boxes so that a rebind does not stack a second set.
        options.removeAllViews()
        form.options.orEmpty().forEach { option ->
            options.addView(CheckBox(requireContext()).apply {
                text = option.text
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selected.add(option) else selected.remove(option)
                    // A fresh HashSet is passed so the listener cannot change this sheet's
                    // selection.
                    listener?.onAnswerSelected(form.id, HashSet(selected))
                    updateSubmit()
                }
            })
        }
        updateSubmit()
    }

    private fun updateSubmit() {
        view?.findViewById<Button>(R.id.btn_feedback_submit)?.isEnabled = selected.isNotEmpty()
    }

    fun showLoading() {
        view?.findViewById<View>(R.id.pb_feedback)?.visibility = View.VISIBLE
        // Disabled while a request runs; hideLoading enables it again only if an option is still
        // ticked.
        view?.findViewById<Button>(R.id.btn_feedback_submit)?.isEnabled = false
    }

    fun hideLoading() {
        view?.findViewById<View>(R.id.pb_feedback)?.visibility = View.GONE
        updateSubmit()
    }

    /**
     * The platform calls this when the dialog is cancelled, for example by back or an outside tap
     * while cancellable, and not on a plain dismiss.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onExit()
    }

    companion object {
        private const val ARG_MODEL = "customer_feedback_model"

        /**
         * The model travels as a Serializable argument so it survives the fragment being
         * recreated.
         */
        fun newInstance(model: CustomerFeedbackModel) = CustomerFeedbackBottomSheet().apply {
            arguments = Bundle().apply { putSerializable(ARG_MODEL, model) }
        }
    }
}
