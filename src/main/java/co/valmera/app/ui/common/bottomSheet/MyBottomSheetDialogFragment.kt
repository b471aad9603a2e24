package co.valmera.app.ui.common.bottomSheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * An options sheet: one row (icon and title) per item; a tap tells [listener] and, when
 * [dismissOnSelect], closes the sheet. Items may be set before or after it shows.
 */
class MyBottomSheetDialogFragment(
    private val manager: FragmentManager? = null,
    private val listener: BottomSheetListener? = null,
    private val dismissOnSelect: Boolean = true
) : BottomSheetDialogFragment() {

    private var items: List<MyBottomSheetDTO> = emptyList()
    private var container: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_options, container, false)
        this.container = view.findViewById(R.id.ll_sheet_items)
        showItems()
        return view
    }

    fun setItems(items: List<MyBottomSheetDTO>) {
        this.items = items
        showItems()
    }

    private fun showItems() {
        val list = container ?: return
        list.removeAllViews()
        items.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_bottom_sheet_option, list, false)
            row.findViewById<TextView>(R.id.tv_option_title).text = item.title
            row.findViewById<ImageView>(R.id.iv_option_icon).apply {
                if (item.image != null && item.image != 0) setImageResource(item.image) else visibility = View.GONE
            }
            row.setOnClickListener {
                listener?.onBottomSheetItemSelected(item, tag)
                if (dismissOnSelect) dismissAllowingStateLoss()
            }
            list.addView(row)
        }
    }
}
