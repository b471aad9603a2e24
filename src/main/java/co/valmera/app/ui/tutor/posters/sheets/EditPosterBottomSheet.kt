/*
 * Fills one EditText per poster text, plus the org name and phone, from the poster and values
 * given to newInstance, and shows only those whose flag is set. Save copies the poster with all
 * eight edited texts and passes it, with the org name and phone, to the listener. It then closes
 * the sheet.
 */
package co.valmera.app.ui.tutor.posters.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import co.valmera.app.R
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Edits a poster's texts, org name and phone: one field for each part the poster shows.
 */
class EditPosterBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun onPosterEdited(posterItemModel: PosterItemModel, orgName: String, phone: String)
    }

    /**
     * Set only by newInstance; showing a sheet built any other way throws on the first read of
     * this field.
     */
    private lateinit var poster: PosterItemModel
    private var orgName = ""
    private var phone = ""
    /**
     * A PosterFlags built with no arguments, until newInstance replaces it.
     */
    private var flags = EditPosterActivity.PosterFlags()
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun showSheet(tag: String, activity: FragmentActivity) = show(activity.supportFragmentManager, tag)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_edit_poster, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val fields = listOf(
            Triple(R.id.et_heading, flags.heading, poster.heading),
            Triple(R.id.et_title1, flags.title1, poster.title1),
            Triple(R.id.et_title2, flags.title2, poster.title2),
            Triple(R.id.et_title3, flags.title3, poster.title3),
            Triple(R.id.et_tip1, flags.tip1, poster.tip_1),
            Triple(R.id.et_tip2, flags.tip2, poster.tip_2),
            Triple(R.id.et_tip3, flags.tip3, poster.tip_3),
            Triple(R.id.et_tip4, flags.tip4, poster.tip_4),
            Triple(R.id.et_org_name, flags.orgName, orgName),
            Triple(R.id.et_phone, flags.phone, phone)
        )
        // Hidden fields still get their text, so the save below reads back their original values
        // unchanged.
        fields.forEach { (id, shown, value) ->
            view.findViewById<EditText>(id).apply {
                visibility = if (shown) View.VISIBLE else View.GONE
                setText(value)
            }
        }
        view.findViewById<View>(R.id.tv_save).setOnClickListener {
            // Reads a field's current text at save time.
            fun text(id: Int) = view.findViewById<EditText>(id).text.toString()
            // copy keeps every other poster field; only the eight texts are replaced.
            val edited = poster.copy(
                heading = text(R.id.et_heading), title1 = text(R.id.et_title1), title2 = text(R.id.et_title2),
                title3 = text(R.id.et_title3), tip_1 = text(R.id.et_tip1), tip_2 = text(R.id.et_tip2),
                tip_3 = text(R.id.et_tip3), tip_4 = text(R.id.et_tip4)
            )
            // With no listener set the edit is dropped, but the sheet still closes.
            listener?.onPosterEdited(edited, text(R.id.et_org_name), text(R.id.et_phone))
            dismiss()
        }
    }

    companion object {
        fun newInstance(poster: PosterItemModel, orgName: String, phone: String, flags: EditPosterActivity.PosterFlags) =
            EditPosterBottomSheet().apply {
                this.poster = poster
                this.orgName = orgName
                this.phone = phone
                this.flags = flags
            }
    }
}
