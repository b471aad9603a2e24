/*
 * Shows one video-store course, found from a deep-link URI or an intent extra, and lets the user
 * buy it, open its batches, download a receipt or share it. onCreate injects and attaches the
 * presenter, builds the toolbar and batch list, resolves courseId and asks the presenter to fetch
 * the course. The view callbacks showCourseDetails and showNoConnection switch between the course
 * content and the no-connection layout. showCourseDetails stores purchased, totalPayableAmount and
 * displayAmount, which onBatchClick later forwards to the batch screens. A return from payment or
 * from batch content comes back through onActivityResult, and a purchase restarts this screen with
 * a flag that opens the success sheet.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Annotation
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.activity_course_detail.*

import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService

import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.ErrorLogger

import javax.inject.Inject

/**
 * Implements the adapter's BatchClickListener, so taps on batch rows arrive in onBatchClick.
 */
class CourseDetailActivity : BaseActivity(), CourseDetailView, CourseBatchAdapter.BatchClickListener {

    @Inject
    lateinit var presenter: CourseDetailPresenter<CourseDetailView>

    /**
     * Stays -1 when no course could be resolved; onCreate closes the screen in that case.
     */
    private var courseId = -1
    /**
     * Copied from the model only in the not-purchased branch of showCourseDetails, so it stays 0
     * for purchased courses when passed to batch screens as PARAM_AMOUNT.
     */
    private var totalPayableAmount = 0L
    /**
     * Price minus discount as a float, e.g. 500 and 100 give 400.0; like totalPayableAmount, it is
     * set only while the course is unpurchased.
     */
    private var displayAmount = 0F
    private var batchAdapter: CourseBatchAdapter? = null
    /**
     * Decides in onBatchClick whether a batch opens the full batch screen or the content preview.
     */
    private var purchased = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_detail)
        // The presenter must be injected and attached before presenter.isTutor() and
        // fetchCourseDetail are called below.
        setupPresenter()
        // Also sets up the toolbar, so supportActionBar exists before showCourseDetails sets the
        // title through a non-null assertion.
        setupBatchList()

        // A VIEW intent is checked first, so its URI wins even if a course-id extra is also
        // present.
        if(intent.action != null && intent.action == Intent.ACTION_VIEW){
            val params = intent.data?.pathSegments
            // The third path segment of the deep-link URI is read as the course id. A URI without
            // a numeric third segment leaves -1.
            courseId = params?.getOrNull(2)?.toIntOrNull() ?: -1

        } else if (intent.hasExtra("PARAM_COURSE_ID")) {
            // Analytics events are logged only for launches that use the extra, not for deep
            // links.
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            if(presenter.isTutor())
                AppConstants.logTutorEvent(this, "Course click tutor")
            else
                AppConstants.logEvent(this, "Course click student")
        }
        // Catches both a missing extra and a deep link without a usable id.
        if (courseId == -1) {
            showMessage(R.string.error_loading_try_again)
            finish()
            return
        }
        presenter.fetchCourseDetail(courseId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow goes through onBackPressed, so the task-root redirect applies to it too.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showCourseDetails(model: CourseDetailModel?) {
        findViewById<NestedScrollView>(R.id.nested_scroll_view).visibility = View.VISIBLE
        ll_purchase.visibility = View.VISIBLE
        ll_no_connection.visibility = View.GONE
        // Both restarts after a purchase in this class set this extra, so the new instance opens
        // the success sheet once its data arrives.
        if (intent.hasExtra("PARAM_COURSE_PURCHASED")) {
            showPaymentSuccessSheet(model!!.name)
        }
        // Without a thumbnail, a dark overlay and the course name are drawn over the placeholder
        // cover.
        if (TextUtils.isEmpty(model?.thumbnail)) {
            layout_iv_cover.foreground = ColorDrawable(ContextCompat.getColor(this, R.color.shadow_black))
            tv_cover_course_name.visibility = View.VISIBLE
        } else {
            layout_iv_cover.foreground = null
            tv_cover_course_name.visibility = View.GONE
        }
        ImageLoader.loadImage(iv_course_cover, model?.thumbnail, R.drawable.course_placeholder)
        supportActionBar!!.title = model?.name
        tv_course_name.text = model?.name
        tv_cover_course_name.text = model?.name
        tv_course_desc.text = model?.description
        if (TextUtils.isEmpty(model?.description)) tv_course_desc.visibility = View.GONE
        else tv_course_desc.visibility = View.VISIBLE
        // Read more shows only when the description view reports its trimmed text as shorter than
        // the original.
        if (tv_course_desc.trimLength < tv_course_desc.originalLength) tv_read_more.visibility = View.VISIBLE
        else tv_read_more.visibility = View.GONE
        if (tv_course_desc.isExpanded) tv_read_more.text = getString(R.string.read_less)
        else tv_read_more.text = getString(R.string.read_more)
        // The label is switched from the state before toggle() runs, so it names the action the
        // next tap will take.
        tv_read_more.setOnClickListener {
            if (tv_course_desc.isExpanded) tv_read_more.text = getString(R.string.read_more)
            else tv_read_more.text = getString(R.string.read_less)
            tv_course_desc.toggle()
        }
        if (model?.lifetime == AppConstants.FeatureToggle.YES.value) {
            tv_timings.text = getString(R.string.lifetime)
        } else {
            // expiryDateType is used as an index into the labels from expiryDateTypes(), so it
            // must fall within that list.
            tv_timings.text = String.format("%d %s", model?.expiryDateValue,
                    CurrencyFormatter.getInstance().expiryDateTypes()[model?.expiryDateType!!])
        }
        // The model and its batch list are asserted non-null here; a null model or batch list
        // throws.
        tv_sub_courses_label.text = String.format(getString(R.string.sub_courses), model!!.batches!!.size)
        // Clearing first means repeated calls replace the rows instead of appending duplicates.
        batchAdapter!!.clear()
        batchAdapter!!.addBatches(model.batches!!)

        if (model.isPurchased == AppConstants.FeatureToggle.YES.value) {
            purchased = true
            // Only students see the payment summary with the receipt row; other roles on a
            // purchased course see the price breakdown with the purchase bar hidden.
            if (presenter.getUserRole() == AppConstants.UserRoleType.STUDENT.value) {
                ll_payment_summary.visibility = View.VISIBLE
                ll_un_purchased.visibility = View.GONE
                ll_purchase.visibility = View.GONE
                // The amount paid is derived as price minus discount, e.g. 1000 and 200 give 800,
                // then formatted and given a "/-" suffix.
                tv_amount_paid.text = String.format("%s/-", CurrencyFormatter.getInstance().formatAmount((model.price - model.discount).toString()))
                // receiptDate is parsed as an ISO-8601 timestamp with milliseconds and a literal
                // Z.
                tv_date_purchased.text = DateUtils2.formatDate(model.receiptDate,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DEFAULT_ZONE)
                // The listener captures this model, so the replay from onPermissionResult uses the
                // same receipt URL.
                ll_download_receipt.setOnClickListener {
                    downloadReceipt(model.receiptUrl)
                }
            } else {
                ll_payment_summary.visibility = View.GONE
                ll_un_purchased.visibility = View.VISIBLE
                ll_purchase.visibility = View.GONE
                tv_price.text = String.format("%s/-", CurrencyFormatter.getInstance().formatAmount(model.price.toString()))
                tv_discount.text = String.format("-%s/-", CurrencyFormatter.getInstance().formatAmount(model.discount.toString()))
                tv_final_price.text = String.format("%s/-", CurrencyFormatter.getInstance().formatAmount((model.price - model.discount).toString()))
            }
        } else {
            purchased = false
            ll_payment_summary.visibility = View.GONE
            ll_un_purchased.visibility = View.VISIBLE
            ll_purchase.visibility = View.VISIBLE
            tv_price.text = String.format("%s/-", CurrencyFormatter.getInstance().formatAmount(model.price.toString()))
            tv_discount.text = String.format("-%s/-", CurrencyFormatter.getInstance().formatAmount(model.discount.toString()))
            tv_final_price.text = String.format("%s/-", CurrencyFormatter.getInstance().formatAmount((model.price - model.discount).toString()))
            // The label shows price minus discount, while the checkout intent below carries
            // model.totalPayableAmount.
            btn_purchase.text = String.format(getString(R.string.buy_now_for_string), presenter.getDataManager().getCurrencySymbol(), (model.price - model.discount))
            btn_purchase.setOnClickListener {
                AppConstants.logEvent(this, "Buy now click student")
                val intent = Intent(this, CommonOnlinePayActivity::class.java)
                        .putExtra("PARAM_AMOUNT", model.totalPayableAmount)
                        .putExtra("PARAM_ID", courseId.toString())
                        .putExtra("PARAM_ID_LABEL", "courseId")
                        .putExtra("PARAM_COURSE_ID", model.id.toString())
                        .putExtra("PARAM_COURSE_NAME", model.name)
                // Request code 6009 is matched in onActivityResult, where the returned payment id
                // is verified.
                startActivityForResult(intent, 6009)
            }
            totalPayableAmount = model.totalPayableAmount
            displayAmount = (model.price - model.discount).toFloat()
        }
        // Runs for purchased and unpurchased courses alike.
        setTermsText(model.tncUrl)
        if (TextUtils.isEmpty(model.shareUrl)) ll_share_course.visibility = View.GONE
        else ll_share_course.visibility = View.VISIBLE
        ll_share_course.setOnClickListener {
            if(presenter.isStudent()){
                AppConstants.logEvent(this, "Share course click student")
            }
            else if(presenter.isTutor()){
                AppConstants.logTutorEvent(this, "Share course click tutor")
            }
            // The row is hidden when shareUrl is null or empty, and the URL is asserted non-null
            // here.
            CurrencyFormatter.getInstance().shareLink(this, model.shareUrl!!, null)
        }
    }

    /**
     * 69 is the request code used by downloadReceipt. A refusal shows an error. Any other result,
     * including other request codes, replays the receipt-row click so downloadReceipt runs again.
     */
    override fun onPermissionResult(requestCode: Int, isGranted: Boolean) {
        if (requestCode == 69 && !isGranted)
            showErrorMessage(getString(R.string.storage_permission_required_for_download))
        else
            ll_download_receipt.performClick()
    }

    /**
     * A purchased course opens the full batch screen. Otherwise ContentActivity opens with request
     * code 6008 and gets the display amount, so a purchase can start from there.
     */
    override fun onBatchClick(courseDetailBatchModel: CourseDetailModel.CourseDetailBatchModel) {
        if (purchased) {
            startActivity(Intent(this, OnlineBatchDetailActivity::class.java)
                    .putExtra("PARAM_FOLDER_ID", -1)
                    .putExtra("PARAM_BATCH_CODE", courseDetailBatchModel.batchCode)
                    .putExtra("PARAM_BATCH_NAME", courseDetailBatchModel.name)
                    .putExtra("PARAM_AMOUNT", totalPayableAmount)
                    .putExtra("PARAM_COURSE_ID", courseId))
        } else {
            startActivityForResult(Intent(this, ContentActivity::class.java)
                    .putExtra("PARAM_FOLDER_ID", -1)
                    .putExtra("PARAM_BATCH_CODE", courseDetailBatchModel.batchCode)
                    .putExtra("PARAM_IS_PURCHASED", false)
                    .putExtra("PARAM_AMOUNT", totalPayableAmount)
                    .putExtra("PARAM_TITLE", courseDetailBatchModel.name)
                    .putExtra("PARAM_DISPLAY_AMOUNT", displayAmount)
                    .putExtra("PARAM_COURSE_ID", courseId), 6008
            )
        }
    }

    /**
     * Hides both the content and the purchase bar so only the message remains.
     */
    override fun showNoConnection(message: String) {
        findViewById<NestedScrollView>(R.id.nested_scroll_view).visibility = View.GONE
        ll_purchase.visibility = View.GONE
        ll_no_connection.visibility = View.VISIBLE
        tv_no_connection_msg.text = message
    }

    /**
     * Restarts this screen instead of updating it in place; the new instance fetches the course
     * again and shows the success sheet.
     */
    override fun onCoursePurchased() {
        AppConstants.logEvent(this, "Course purchased")
        startActivity(Intent(this, CourseDetailActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_PURCHASED", true))
        finish()
    }

    /**
     * A missing receipt URL stops here with a message. Otherwise the download needs storage
     * permission first.
     */
    private fun downloadReceipt(receiptUrl: String?) {
        if (TextUtils.isEmpty(receiptUrl)) {
            showErrorMessage(getString(R.string.receipt_not_generated))
            return
        }
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The download service reads the URL from a nested bundle stored under "param_bundle".
            val bundle = Bundle()
            bundle.putString("param_download_url", receiptUrl)
            startService(Intent(this, DownloadPaymentReceiptService::class.java)
                    .putExtra("param_bundle", bundle))
            showMessage(R.string.receipt_being_downloaded_check_notification)
        } else {
            val perms = presenter.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // The answer arrives in onPermissionResult with request code 69.
            requestPermission(69, *perms)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            (requestCode == 6009) && (resultCode == Activity.RESULT_OK) -> {
                // Without a payment id, a generic error is shown and no verification is requested.
                val paymentId = data?.getStringExtra("PARAM_RAZORPAY_ID")
                // Falls back to 0 when the result has no intent or no amount extra.
                val checkoutAmount = data?.getLongExtra("PARAM_AMOUNT", 0L) ?: 0L
                paymentId?.let {
                    presenter.verifyPayment(courseId, it, checkoutAmount)
                } ?: showMessage(R.string.error_occurred)
            }
            (requestCode == 6008) && (resultCode == Activity.RESULT_OK) -> {
                startActivity(Intent(this, CourseDetailActivity::class.java)
                        .putExtra("PARAM_COURSE_ID", courseId)
                        .putExtra("PARAM_COURSE_PURCHASED", true))
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // When this is the only activity in the task, as after a deep link, back goes to the login
        // landing screen instead of leaving the app.
        if (isTaskRoot) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
        } else super.onBackPressed()
    }

    override fun onDestroy() {
        // The view is detached before the activity is destroyed.
        presenter.detachView()
        super.onDestroy()
    }

    private fun setTermsText(termsUrl: String?) {
        if (TextUtils.isEmpty(termsUrl)) {
            tv_t_c.visibility = View.GONE
            return
        }
        tv_t_c.visibility = View.VISIBLE
        try {
            // getText keeps the resource's styling spans, including annotation tags, which
            // getString would drop.
            val text = getText(R.string.video_store_t_c) as SpannedString
            val spannableString = SpannableStringBuilder(text)
            val annotations = text.getSpans(0, text.length, Annotation::class.java)
            if (annotations != null && annotations.isNotEmpty()) {
                for (annotation in annotations) {
                    // Only annotations with key "click" become clickable; any other annotation is
                    // ignored.
                    if (annotation.key == "click")
                        spannableString.setSpan(object : ClickableSpan() {
                            override fun onClick(v: View) {
                                ErrorLogger.openLink(this@CourseDetailActivity, termsUrl)
                            }

                            // Draws the clickable range underlined in the link color.
                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = true
                                ds.color = ContextCompat.getColor(this@CourseDetailActivity, R.color.link)
                            }
                        }, text.getSpanStart(annotation), text.getSpanEnd(annotation),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                }
            }
            tv_t_c.text = spannableString
            // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent
            // highlight stops the pressed range from being tinted.
            tv_t_c.movementMethod = LinkMovementMethod.getInstance()
            tv_t_c.highlightColor = Color.TRANSPARENT
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both buttons in the sheet only dismiss it.
     */
    private fun showPaymentSuccessSheet(courseName: String?) {
        val dialog = BottomSheetDialog(this)
        val contentView = layoutInflater.inflate(R.layout.layout_bottom_sheet_success_payment, null)
        val tv_course_name = contentView.findViewById(co.valmera.eca.R.id.tv_course_name) as TextView
        val btn_sheet_course = contentView.findViewById(R.id.btn_sheet_course) as Button
        val tv_check_letter = contentView.findViewById(R.id.tv_check_later) as TextView
        tv_course_name.text = courseName
        btn_sheet_course.setOnClickListener {
            dialog.dismiss()
        }
        tv_check_letter.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(contentView)
        dialog.show()
    }

    /**
     * Injection must happen before attachView, because presenter is a lateinit field set by the
     * injector.
     */
    private fun setupPresenter() {
        getActivityComponent().inject(this)
        presenter.apply {
            attachView(this@CourseDetailActivity)
        }
    }

    private fun setupToolbar() {
        toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupBatchList() {
        setupToolbar()
        rv_batches.apply {
            // Nested scrolling is off so the list scrolls together with the surrounding
            // NestedScrollView.
            ViewCompat.setNestedScrollingEnabled(this, false)
            // Starts empty; showCourseDetails clears it and fills it.
            batchAdapter = CourseBatchAdapter(this@CourseDetailActivity,
                    arrayListOf(), listener = this@CourseDetailActivity)
            adapter = batchAdapter
            layoutManager = LinearLayoutManager(this@CourseDetailActivity, RecyclerView.VERTICAL, false)
        }
    }

    companion object
}
