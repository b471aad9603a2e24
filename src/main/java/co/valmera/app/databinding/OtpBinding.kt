/*
 * Binds the views of the otp layout to typed properties: inflate creates the layout and hands its
 * root to bind, which looks up each view by id once so callers read them as fields instead of
 * searching the tree.
 */
package co.valmera.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import co.valmera.app.R
import co.valmera.app.ui.common.views.LoadingButton

/**
 * View binding of layout `otp` (written by hand: the build has no binding generator).
 */
class OtpBinding private constructor(
    private val rootView: View,
    val resend: TextView,
    val otpEt: EditText,
    val llVerifyOtp: LoadingButton,
    val callBtn: TextView,
    val callDivider: View,
    val explainBtn: TextView,
    val supportLayout: View,
    val tvDescTitle: TextView,
    val tvHeadline: TextView,
    val tvErrorInfo: TextView,
    val tvRetryServerText: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        /**
         * With attachToParent true, LayoutInflater adds the layout to parent and returns parent,
         * so bind then searches the parent's whole tree.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): OtpBinding =
            bind(inflater.inflate(R.layout.otp, parent, attachToParent))

        /**
         * Looks up each view once, in the order of the constructor's parameters; every id must
         * exist somewhere under root.
         */
        fun bind(root: View): OtpBinding = OtpBinding(
            root, root.findViewById(R.id.resend), root.findViewById(R.id.otp_et), root.findViewById(R.id.ll_verify_otp),
            root.findViewById(R.id.call_btn), root.findViewById(R.id.call_divider), root.findViewById(R.id.explain_btn),
            root.findViewById(R.id.support_layout), root.findViewById(R.id.tv_desc_title), root.findViewById(R.id.tv_headline),
            root.findViewById(R.id.tv_error_info), root.findViewById(R.id.tv_retry_server_text)
        )
    }
}
