/*
 * Shows a sheet of four actions whose clicks go to the host activity through Listener. The three
 * share actions appear only when the host reports sharing as enabled, while download is always
 * shown. Each click closes the sheet first and then runs its action.
 */
package co.valmera.app.ui.tutor.posters.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Shares the saved poster on WhatsApp, Facebook or another app, or downloads it. Its host activity
 * is the [Listener].
 */
class DownloadAndShareBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun isSharingEnabled(): Boolean
        fun onWhatsappShareClick()
        fun onFacebookShareClick()
        fun onMoreShareClick()
        fun onDownloadClick()
    }

    fun showSheet(tag: String, activity: FragmentActivity) = show(activity.supportFragmentManager, tag)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_download_share, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The host activity must implement Listener, or this cast throws when the view is created.
        val listener = activity as Listener
        val sharing = if (listener.isSharingEnabled()) View.VISIBLE else View.GONE
        // Sets a row's visibility and binds its click to dismiss the sheet, then run the given
        // action.
        fun action(id: Int, visibility: Int, run: () -> Unit) = view.findViewById<View>(id).apply {
            this.visibility = visibility
            setOnClickListener {
                dismiss()
                run()
            }
        }
        action(R.id.ll_share_on_whatsapp, sharing) { listener.onWhatsappShareClick() }
        action(R.id.ll_share_on_facebook, sharing) { listener.onFacebookShareClick() }
        action(R.id.ll_share_more, sharing) { listener.onMoreShareClick() }
        action(R.id.ll_download, View.VISIBLE) { listener.onDownloadClick() }
    }

    companion object {
        fun newInstance() = DownloadAndShareBottomSheet()
    }
}
