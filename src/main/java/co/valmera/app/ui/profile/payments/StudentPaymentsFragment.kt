/*
 * Shows one user's fee instalments as a refreshable list and opens a bottom-sheet with the details
 * of the instalment that was tapped. onCreateView injects and attaches the presenter.
 * onViewCreated wires the adapter and swipe refresh, then loadData asks the presenter for
 * payments, and the presenter answers through showPayments, updateEmptyView and the refreshing
 * callbacks. A tap rebuilds the paid or the unpaid sheet, which repoints the shared view fields,
 * and then fills them for the tutor, parent or student role, so an init call must come before the
 * matching show call. Sheet actions launch activities with request codes, and onActivityResult
 * refetches the list when any of those codes returns.
 */
package co.valmera.app.ui.profile.payments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.data.analytics.AnalyticsTracker
import co.valmera.app.ui.common.userprofile.base.BasePaymentsFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.StringUtils
import co.valmera.app.R
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity
import co.valmera.app.ui.student.payfee.PayFeeActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.valmera.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject

/**
 * Implements StudentPaymentsView so the presenter can push the list, the empty state and the
 * refresh state back into this fragment.
 */
class StudentPaymentsFragment :
    BasePaymentsFragment(),StudentPaymentsView {

    /**
     * Only set once attachPresenter has injected, so nothing may read it before onCreateView has
     * run.
     */
    @Inject
    lateinit var presenter: Presenter<StudentPaymentsView>

    private var adapter: PaymentsAdapter? = null

    /**
     * Created in onViewCreated and used only to parse the tutor's due date into a relative "time
     * until due" text.
     */
    private var dateFormat: SimpleDateFormat? = null

    private var unpaidDialog: BottomSheetDialog? = null
    private var paidDialog: BottomSheetDialog? = null

    /**
     * These fields are shared by both sheets. Whichever init method ran last decides which sheet
     * they point into; for example, after initPaidDialog, dueDateView still refers to the older
     * unpaid sheet.
     */
    private var nameView: TextView? = null
    private var editLayout: View? = null
    private var installmentView: TextView? = null
    private var dateView: TextView? = null
    private var amountView: TextView? = null
    private var dueDateView: TextView? = null
    private var notesView: TextView? = null
    private var recordPaymentView: TextView? = null
    private var sendReminderView: TextView? = null
    private var payFeesView: TextView? = null
    private var payFeesEzLayout: LinearLayout? = null

    // Paid dialog
    private var paymentModeView: TextView? = null
    private var receiptDateView: TextView? = null
    private var downloadReceiptView: TextView? = null
    private var viewRecordView: TextView? = null

    /**
     * Injection has to run before onAttach, because onAttach uses the injected presenter. Calling
     * this from onCreateView repeats it for every new view.
     */
    private fun attachPresenter() {
        getFragmentComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        attachPresenter()
        return inflater.inflate(R.layout.fragment_student_payments, parent, false)
    }

    override fun onViewCreated(view: View) {
        //Init dateFormat
        dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        dateFormat?.timeZone = TimeZone.getTimeZone("GMT")

        adapter = PaymentsAdapter()
        // Paid rows open the paid sheet for every role. Unpaid rows open the unpaid sheet, filled
        // by the tutor method or the student method. A fresh dialog is built on every tap.
        adapter?.setItemClickListener(object: PaymentsAdapter.ItemClickListener {
            override fun onItemClick(feeTransaction: FeeTransaction) {
                try {
                    if (feeTransaction.isPaid == AppConstants.FeatureToggle.YES.value) {
                        // Paid details
                        initPaidDialog()
                        showPaidDetails(feeTransaction)
                        paidDialog?.show()
                    } else {
                        if (presenter.isTutor()) {
                            // Tutor unpaid details
                            initUnpaidDialog()
                            showTutorUnpaidDetails(feeTransaction)
                            unpaidDialog?.show()
                        } else {
                            // Student unpaid details
                            initUnpaidDialog()
                            showStudentUnpaidDetails(feeTransaction)
                            unpaidDialog?.show()
                        }
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        })

        adapter?.setInstalmentsListener(object : PaymentsAdapter.InstalmentsListener {
            override fun onInstalmentsClick(userFeeId: Int, feeName: String, transactions: ArrayList<FeeTransaction>) {
                // Opens the full listing for one fee with request code 1234, which
                // onActivityResult treats as a reason to refetch.
                PaymentsListingActivity.let {
                    requireContext().run {
                        startActivityForResult(it.getLaunchIntent(this, userFeeId, feeName, transactions), 1234)
                    }
                }
            }
        })
        // The !! throws if the inflated layout lacks these ids.
        this.view?.findViewById<RecyclerView>(R.id.rv_payements)!!.adapter = adapter
        this.view?.findViewById<RecyclerView>(R.id.rv_payements)!!.layoutManager = LinearLayoutManager(requireContext())
        this.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!.setOnRefreshListener {
            reloadPayments()
        }

        // Fetches only while the page is visible and before any earlier fetch. Because loadData
        // sets the flag, a later onViewCreated skips this block.
        if (isVisibleToUser && !isDataLoaded()) {
            loadData()
        }
    }

    override fun loadData() {
        // The !! throws when the arguments from newInstance carry no user id or no tab category.
        // The flag is set as soon as the request is sent, not when the answer arrives, so a failed
        // fetch is not retried through the check in onViewCreated; swiping to refresh still
        // fetches.
        presenter.fetchPayments(getMetaData()?.userId!!, getTab()?.tabCategory!!)
        setDataLoaded(true)
    }

    override fun showRefreshing() {
        val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Changes the indicator only when its state differs from the requested one.
        if (!swipeRefreshLayout!!.isRefreshing) {
            swipeRefreshLayout.isRefreshing = true
        }
    }

    override fun hideRefreshing() {
        val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        if (swipeRefreshLayout!!.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Null instalment lists become empty lists, so the adapter always gets three non-null lists;
     * the summary may still be null.
     */
    override fun showPayments(data: PaymentsResponseModel.Data.ResponseData?) {
        showPaymentsList()
        adapter?.setPayments(
                data?.summary,
                data?.instalmentData?.dueInstalments ?: ArrayList(0),
                data?.instalmentData?.upcomingInstalments ?: ArrayList(0),
                data?.instalmentData?.paidInstalments ?: ArrayList(0)
        )
    }

    @SuppressLint("SetTextI18n")
    override fun updateEmptyView() {
        view?.findViewById<View>(R.id.empty_view)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.rv_payements)?.visibility = View.GONE
        if (presenter.isTutor()) {
            with(view?.findViewById<View>(R.id.empty_view)!!) {
                findViewById<TextView>(R.id.empty_title_text).text = getString(R.string.no_payment_records)
                findViewById<TextView>(R.id.empty_subtitle_text).text = getString(R.string.its_super_easy_and_convenient_manage_payments_online)
                findViewById<TextView>(co.valmera.eca.R.id.empty_button).visibility = View.VISIBLE
                findViewById<TextView>(co.valmera.eca.R.id.empty_button).text = getString(R.string.add_payment_record)
                findViewById<TextView>(co.valmera.eca.R.id.empty_button).setOnClickListener {
                    trackEvent("Profile_Payment_NewRecord_Click")
                    // Without faculty access only an error is shown. With access, a pro tutor
                    // opens FeeRecordActivity with code 991, and any other tutor gets the upgrade
                    // sheet.
                    if (presenter.hasFacultyAccess()) {
                        if (presenter.isProTutor()) {
                            val intent = Intent(activity, FeeRecordActivity::class.java)
                            this@StudentPaymentsFragment.startActivityForResult(intent, 991)
                        } else {
                            UpgradeProTutorFragment().run {
                                show(this@StudentPaymentsFragment.childFragmentManager, UpgradeProTutorFragment.TAG)
                            }
                        }
                    } else {
                        showError(R.string.faculty_access_error)
                    }
                }
            }
        } else if(presenter.isParent()) {
            with(view?.findViewById<View>(R.id.empty_view)!!) {
                findViewById<TextView>(R.id.empty_title_text).text = getString(R.string.no_payment_records)
                // The subtitle is set to empty text but stays visible, unlike in the last branch,
                // where it is hidden.
                findViewById<TextView>(R.id.empty_subtitle_text).text = ""
                findViewById<TextView>(co.valmera.eca.R.id.empty_button).visibility = View.GONE
            }
        }
        else {
            val title = getString(R.string.you_dont_have_any_transactions_to_show)
            with(view?.findViewById<View>(R.id.empty_view)!!) {
                findViewById<TextView>(R.id.empty_title_text).text = title
                findViewById<TextView>(co.valmera.eca.R.id.empty_button).visibility = View.GONE
                findViewById<TextView>(R.id.empty_subtitle_text).visibility = View.GONE
            }
        }
    }

    /**
     * Fills the unpaid sheet for a student: the tutor-only date, edit, record and reminder
     * controls are hidden, and the pay button is shown.
     */
    private fun showStudentUnpaidDetails(feeTransaction: FeeTransaction) {
        nameView?.text = feeTransaction.transactionName
        installmentView?.text = String.format(Locale.getDefault(), getString(R.string.installment_number), feeTransaction.instalmentNumber)
        dateView?.visibility = View.GONE
        // The amount is the discounted amount with tax applied by getAmountWithTax, then passed to
        // the currency formatter as a string.
        amountView?.text = CurrencyFormatter.getInstance().formatAmount(StringUtils.getAmountWithTax(feeTransaction.discountedAmount,
                feeTransaction.taxType, feeTransaction.taxValue).toString())
        // Reformats the due date from the same UTC pattern into DEFAULT_DATE_FORMAT_INDIA.
        dueDateView?.text = DateUtils2.formatDate(feeTransaction.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DEFAULT_DATE_FORMAT_INDIA)
        if (!TextUtils.isEmpty(feeTransaction.remarks)) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = String.format(Locale.getDefault(), "%s%s", getString(R.string.notes_with_colon),feeTransaction.remarks)
        } else {
            notesView?.visibility = View.GONE
        }
        editLayout?.visibility = View.GONE
        recordPaymentView?.visibility = View.GONE
        sendReminderView?.visibility = View.GONE
        // The text is reset first so the button says pay_full_fees only when the EMI option is
        // shown beside it.
        payFeesView?.text = getString(R.string.pay_fees)
        // The EMI row appears only when ezEMIActive equals the YES toggle value, and its click
        // goes to onPayFeesWithEzEmiClick.
        if (feeTransaction.ezEMIActive == AppConstants.FeatureToggle.YES.value) {
            payFeesView?.text = getString(R.string.pay_full_fees)
            payFeesEzLayout?.visibility = View.VISIBLE
            payFeesEzLayout?.setOnClickListener {
                onPayFeesWithEzEmiClick(feeTransaction, it)
            }
        } else
            payFeesEzLayout?.visibility = View.GONE

        payFeesView?.visibility = View.VISIBLE
        payFeesView?.setOnClickListener {
            onPayFeesClick(feeTransaction, it)
        }
    }

    /**
     * Fills the unpaid sheet for a tutor. It shows the student's name, a relative due date, and
     * the edit, record and reminder actions as they were inflated, and it hides the pay button.
     */
    private fun showTutorUnpaidDetails(feeTransaction: FeeTransaction) {
        nameView?.text = feeTransaction.student.name
        installmentView?.text = String.format(Locale.getDefault(), getString(R.string.installment_name_number), feeTransaction.transactionName,
                feeTransaction.instalmentNumber)
        // getRelativeTimeSpanString with a DAY_IN_MILLIS minimum gives whole-day text such as "In
        // 3 days". The !! throws if dateFormat is still null, and a ParseException here is caught
        // by the item click listener.
        dateView?.text = DateUtils.getRelativeTimeSpanString(dateFormat?.parse(feeTransaction.dueDate)!!.time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS)
        amountView?.text = CurrencyFormatter.getInstance().formatAmount(StringUtils.getAmountWithTax(feeTransaction.discountedAmount,
                feeTransaction.taxType, feeTransaction.taxValue).toString())
        dueDateView?.text = DateUtils2.formatDate(feeTransaction.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DEFAULT_DATE_FORMAT_INDIA)
        if (!TextUtils.isEmpty(feeTransaction.remarks)) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = String.format(Locale.getDefault(), "%s%s", getString(R.string.notes_with_colon),feeTransaction.remarks)
        } else {
            notesView?.visibility = View.GONE
        }
        editLayout?.setOnClickListener { onEditLayoutClick(feeTransaction, it) }
        recordPaymentView?.setOnClickListener { onRecordPaymentClick(feeTransaction, it) }
        sendReminderView?.setOnClickListener { onSendReminderClick(feeTransaction, it) }
        payFeesView?.visibility = View.GONE
    }

    /**
     * Fills the paid sheet. The role chooses the header: a tutor sees the student's name and the
     * instalment name, while others see the transaction name and the instalment number.
     */
    private fun showPaidDetails(feeTransaction: FeeTransaction) {
        when {
            presenter.isTutor() -> {
                nameView?.text = feeTransaction.getStudent().name
                installmentView?.text = String.format(Locale.getDefault(), getString(R.string.installment_name_number), feeTransaction.transactionName, feeTransaction.instalmentNumber)
            }
            else -> {
                nameView?.text = feeTransaction.getTransactionName()
                installmentView?.text = String.format(Locale.getDefault(), getString(R.string.installment_number), feeTransaction.instalmentNumber)
            }
        }
        paymentModeView?.text = String.format(Locale.getDefault(), getString(R.string.paid_by_paymentmode), feeTransaction.paymentMode)
        amountView?.text = CurrencyFormatter.getInstance().formatAmount(StringUtils.getAmountWithTax(feeTransaction.discountedAmount,
                feeTransaction.taxType, feeTransaction.taxValue).toString())
        // The receipt date goes through the same UTC pattern to DEFAULT_DATE_FORMAT_INDIA as the
        // due dates above.
        receiptDateView?.text = DateUtils2.formatDate(feeTransaction.getReceiptDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DEFAULT_DATE_FORMAT_INDIA)
        if (!TextUtils.isEmpty(feeTransaction.remarks)) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = String.format(Locale.getDefault(), "%s%s", getString(R.string.notes_with_colon),feeTransaction.remarks)
        } else {
            notesView?.visibility = View.GONE
        }
        downloadReceiptView?.setOnClickListener { onDownloadReceiptClick(feeTransaction, it) }
        // Only tutors get the view-record link into the instalment screen.
        if (!presenter.isTutor()) {
            viewRecordView?.visibility = View.GONE
        } else {
            viewRecordView?.visibility = View.VISIBLE
            viewRecordView?.setOnClickListener { onViewInstalmentsClick(feeTransaction, it) }
        }
    }

    /**
     * Same fetch as loadData, but it leaves the data-loaded flag alone. It is used for swipe
     * refresh.
     */
    private fun reloadPayments() {
        presenter.fetchPayments(getMetaData()?.userId!!, getTab()?.tabCategory!!)
    }

    private fun trackEvent(action: String) {
        // When the metadata or user id is missing, the event is still sent, with -1 as the user
        // id.
        val userId = getMetaData()?.userId ?: -1
        val props = HashMap<String, Any>()
        props["ACTION"] = action
        AnalyticsTracker.trackEvent(requireContext(), props, userId)
    }

    private fun showPaymentsList() {
        view?.findViewById<View>(R.id.empty_view)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(R.id.rv_payements)?.visibility = View.VISIBLE
    }

    /**
     * Builds a new dialog on each call and repoints the shared fields into it. The previous dialog
     * is not dismissed here; only its reference is replaced.
     */
    private fun initUnpaidDialog() {
        unpaidDialog = BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_unpaid_upcoming_details, null)
        with(view) {
            nameView = findViewById(co.valmera.eca.R.id.tv_name)
            editLayout = findViewById(co.valmera.eca.R.id.ll_edit)
            installmentView = findViewById(R.id.tv_installment)
            dateView = findViewById(co.valmera.eca.R.id.tv_date)
            amountView = findViewById(R.id.tv_amount)
            dueDateView = findViewById(R.id.tv_due_date)
            notesView = findViewById(R.id.tv_notes)
            recordPaymentView = findViewById(R.id.tv_record_payment)
            sendReminderView = findViewById(R.id.tv_send_reminder)
            payFeesView = findViewById(R.id.tv_pay_fees)
            payFeesEzLayout = findViewById(R.id.ll_pay_fees_with_ez_cred)
        }

        unpaidDialog?.setContentView(view)
    }

    /**
     * Repoints only the fields that the paid layout has. Unpaid-only fields keep pointing at the
     * last unpaid sheet.
     */
    private fun initPaidDialog() {
        paidDialog = BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_paid_details, null)
        with(view) {
            nameView = findViewById(co.valmera.eca.R.id.tv_name)
            installmentView = findViewById(R.id.tv_installment)
            paymentModeView = findViewById(R.id.tv_payment_mode)
            amountView = findViewById(R.id.tv_amount)
            receiptDateView = findViewById(R.id.tv_receipt_date)
            notesView = findViewById(R.id.tv_notes)
            downloadReceiptView = findViewById(R.id.tv_download_receipt)
            viewRecordView = findViewById(R.id.tv_view_record)
        }

        paidDialog?.setContentView(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachPresenter in onCreateView. Each new view injects and attaches again, so
        // the presenter is detached with the view, and its open sheets are closed.
        presenter.onDetach()
        unpaidDialog?.dismiss()
        paidDialog?.dismiss()
    }

    /**
     * All the request codes used by launches in this fragment trigger a refetch: 776 pay fees, 991
     * new record, 1234 listing, 4521 record payment, and 13222 instalments. The result code is not
     * checked, so a cancelled screen also refreshes the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 776 || requestCode == 991 || requestCode == 1234
                || requestCode == 4521 || requestCode == 13222) {
            presenter.fetchPayments(getMetaData()?.userId!!, getTab()?.tabCategory!!)
        }
    }

    // Click Listeners

    private fun onPayFeesClick(feeTransaction: FeeTransaction, view: View) {
        // Only an instalment whose isActive equals the YES toggle value can be paid. The sheet
        // closes in either branch.
        if (feeTransaction.isActive == AppConstants.FeatureToggle.YES.value) {
            startActivityForResult(Intent(activity, PayFeeActivity::class.java).apply {
                // PayFeeActivity takes a list, so the single transaction is wrapped in a
                // one-element list.
                val transactions = ArrayList<FeeTransaction>()
                transactions.add(feeTransaction)
                putParcelableArrayListExtra("PARAM_TRANSACTIONS", transactions)
            }, 776)
        } else {
            showError(R.string.you_can_pay_fees_active_instalments_only)
        }
        unpaidDialog?.dismiss()
    }

    /**
     * Sends a FeeRecord whose only field set is the id, copied from userFeeId. Code 13222
     * refreshes the list on return.
     */
    private fun onEditLayoutClick(feeTransaction: FeeTransaction, view: View) {
        val feeRecord = FeeRecord()
        feeRecord.id = feeTransaction.userFeeId
        val intent = Intent(activity, PaymentsInstallmentsActivity::class.java).apply {
            putExtra("param_fee_record", feeRecord)
        }
        startActivityForResult(intent, 13222)
        unpaidDialog?.dismiss()
    }
    /**
     * Unlike the other actions, this one dismisses the sheet before the active check. On success
     * the presenter receives only the transaction id.
     */
    private fun onPayFeesWithEzEmiClick(feeTransaction: FeeTransaction, view: View) {
        unpaidDialog?.dismiss()
        if (feeTransaction.isActive == AppConstants.FeatureToggle.YES.value) {
            presenter.payWithEzEmi(feeTransaction.id)
        } else {
            showErrorMessage(getString(R.string.you_can_pay_fees_active_instalments_only))
        }
    }

    /**
     * Recording a payment needs an active instalment. It launches with code 4521 and carries the
     * whole transaction.
     */
    private fun onRecordPaymentClick(feeTransaction: FeeTransaction, view: View) {
        if (feeTransaction.isActive == AppConstants.FeatureToggle.YES.value) {
            startActivityForResult(Intent(activity, RecordPaymentActivity::class.java).apply {
                putExtra("param_fee_transaction", feeTransaction)
            }, 4521)
        } else {
            showError(R.string.make_instalment_active_first)
        }
        unpaidDialog?.dismiss()
    }

    /**
     * The reminder sends the fee id, the transaction id and the current user's id to the
     * presenter; inactive instalments only get an error.
     */
    private fun onSendReminderClick(feeTransaction: FeeTransaction, view: View) {
        if (feeTransaction.isActive == AppConstants.FeatureToggle.YES.value) {
            presenter.sendReminder(feeTransaction.userFeeId, feeTransaction.id, presenter.getCurrentUserId())
        } else {
            showError(R.string.make_instalment_active_first)
        }
        unpaidDialog?.dismiss()
    }

    /**
     * Opens the same instalment screen as the edit action, but from the paid sheet, so it
     * dismisses paidDialog.
     */
    private fun onViewInstalmentsClick(transaction: FeeTransaction, view: View) {
        val feeRecord = FeeRecord()
        feeRecord.id = transaction.getUserFeeId()
        val intent = Intent(activity, PaymentsInstallmentsActivity::class.java).apply {
            putExtra("param_fee_record", feeRecord)
        }
        startActivityForResult(intent, 13222)
        paidDialog?.dismiss()
    }

    /**
     * The analytics event is logged before the role check, and both roles reach downloadReceipt.
     */
    private fun onDownloadReceiptClick(feeTransaction: FeeTransaction, view: View) {
        AnalyticsTracker.trackEvent("Profile_Course Receipt", hashMapOf(), requireContext())
        if (presenter.isTutor()) {
            downloadReceipt(feeTransaction)
        } else {
            downloadReceipt(feeTransaction)
        }
        paidDialog?.dismiss()
    }

    private fun downloadReceipt(feeTransaction: FeeTransaction) {
        // A null or empty receipt URL skips the download and shows an error instead.
        if (!TextUtils.isEmpty(feeTransaction.receiptUrl)) {
            when {
                // With the storage permission, the URL is placed in a Bundle under param_bundle
                // and handed to the download service. Without it, the permission is requested with
                // request code 3.
                hasPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                    val intent = Intent(activity, DownloadPaymentReceiptService::class.java)
                    val bundle = Bundle()
                    bundle.putString("param_download_url", feeTransaction.receiptUrl)
                    intent.putExtra("param_bundle", bundle)
                    requireActivity().startService(intent)
                    showMessage(R.string.receipt_being_downloaded_check_notification)
                }
                else -> {
                    // Ask for the storage permission before downloading
                    requestAppPermissions(3, *presenter.getPermissionRequests(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                }
            }

        } else {
            showErrorMessage(getString(R.string.receipt_not_available_currently))
        }
    }

    companion object {

        /**
         * Stores the metadata and tab under the base class keys, which loadData reads back through
         * getMetaData and getTab. A null data argument makes loadData throw later.
         */
        fun newInstance(data: MetaData?, tab: Tab): StudentPaymentsFragment {
            val args = Bundle()
            args.putParcelable(BasePaymentsFragment.dataKey(), data)
            args.putParcelable(BasePaymentsFragment.tabKey(), tab)
            val fragment = StudentPaymentsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
