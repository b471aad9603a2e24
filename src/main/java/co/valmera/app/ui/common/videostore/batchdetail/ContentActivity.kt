/*
 * Hosts a course's content screen and runs its purchase flow from a single activity. onCreate
 * reads the launch extras, attaches the injected presenter and stacks a ContentFragment. The
 * presenter then reports back through the ContentView callbacks, which fill the shared fields:
 * overview, coupon, order id, amount, selected state and installment data. A payment request moves
 * through several steps. It may first show the state sheet, then create an order or cart,
 * optionally show the bundle recommendation screen, and then open a gateway screen or a deep link.
 * Results come back in onActivityResult, where the payment is verified, logged and the payment
 * fields cleared.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.analytics.AnalyticsEvent
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse
import co.valmera.app.data.model.bundlerecommendation.SignedPayloadData
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.videostore.batchdetail.content.ContentFragment
import co.valmera.app.ui.common.videostore.batchdetail.content.ContentFragmentCallback
import co.valmera.app.ui.common.videostore.batchdetail.overview.InstallmentBottomSheet
import co.valmera.app.ui.common.videostore.batchdetail.overview.StatePickerAdapter
import co.valmera.app.ui.common.videostore.batchdetail.overview.StatePickerAdapter.StateSelectionListener
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeeplinkHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import java.util.ArrayList
import javax.inject.Inject

/**
 * Implements ContentFragmentCallback for the hosted fragments, ContentView for the presenter and
 * InstallmentListener for the installment sheet. Most mutable fields below are written by one
 * callback and read by a later one, so the order of presenter callbacks matters.
 */
class ContentActivity : BaseActivity(), ContentFragmentCallback, ContentView,
    InstallmentBottomSheet.InstallmentListener {

    /**
     * Intent extra keys shared with callers and with the launched payment and recommendation
     * screens, plus the two request codes that onActivityResult switches on.
     */
    companion object {
        const val PARAM_CONTENT_MODEL = "PARAM_CONTENT_MODEL"
        const val PARAM_IS_DETAIL_VIEW = "PARAM_IS_DETAIL_VIEW"
        const val PARAM_AMOUNT = "PARAM_AMOUNT"
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        /**
         * Passed to every loadOverview call in onCreate.
         */
        const val IS_ASYNC = false
        private const val PARAM_TITLE = "PARAM_TITLE"
        /**
         * Request code for both CommonOnlinePayActivity launch paths, so the result handling
         * cannot tell which one produced the result.
         */
        private const val PAYMENT_REQUEST_CODE = 6009
        /**
         * Sent as the skuId when onSubscriptionPaid re-enters onPaymentRequested.
         */
        private const val SOURCE_CSL_SCREEN = "course_content"
        /**
         * Request code for RecommendBundleCourseActivity; a RESULT_OK under it finishes this
         * activity with RESULT_OK.
         */
        private const val OPEN_RECOMMEND_SCREEN = 3842
        private const val PARAM_IS_COUPON_APPLIED = "PARAM_IS_COUPON_APPLIED"
        private const val PARAM_REDEMPTION_ID = "PARAM_REDEMPTION_ID"
        private const val PARAM_COUPON_CODE = "PARAM_COUPON_CODE"
        private const val PARAM_STATE = "PARAM_STATE"
        private const val PARAM_FOLDER_ID = "PARAM_FOLDER_ID"
        private const val PARAM_IS_FREE_CONTENT = "PARAM_IS_FREE_CONTENT"
        private const val PARAM_PREFILL_DATA = "PARAM_PREFILL_DATA"
        private const val PARAM_GATEWAY_CONFIG = "PARAM_GATEWAY_CONFIG"
        private const val PARAM_TIMEOUT = "PARAM_TIMEOUT"
    }

    /**
     * Rebuilt by showStatePicker on each overview load and shown by showStateDialog; stays null
     * until a loaded overview carries a states list.
     */
    var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Mirrors the default-state checkbox in the state sheet and is passed to verifySubscription
     * after a successful payment.
     */
    private var defaultStateChecked = false
    /**
     * Set by onOrderCreated and overwritten by onCartCreated. It is sent as the order id to the
     * payment and recommendation screens, and resetPaymentDetail clears it.
     */
    private var orderId: String? = null
    private var gatewayOrderId: String? = null
    /**
     * Only startOnlinePayment reads this; startGatewayPayment takes its timeout from the cart
     * instead.
     */
    private var paymentTimeout: Int? = null
    private var couponCode: String? = null
    private var redemptionId: String? = null
    /**
     * 1 when onCouponsLoaded found both a label text and a redeem id, otherwise 0; sent as an int
     * flag to every order, cart and payment call.
     */
    private var couponApplied: Int = 0
    /**
     * True only when the overview is a paid preview with a recommended course available; it routes
     * order and cart results to the recommendation screen instead of payment.
     */
    private var recommendedCourseAvailable = false
    var overViewModel: GetOverviewModel.OverViewModel? = null
    /**
     * Set in onOverviewLoaded when the alert state is 2 and an alert exists; the fragment reads it
     * through isInstallmentAlert.
     */
    var hasInstallmentAlert = false
    /**
     * Comes from the launch intent first and is overwritten by the overview once it loads.
     */
    var purchasedViaInstallment = false

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var presenter: ContentPresenter<ContentView>

    /**
     * Filled from the paid installment summary only on the openRecommendOrPayment cart path;
     * onGatewaysLoaded sends whatever value it holds at that time, which may still be null.
     */
    var installmentNumbers: ArrayList<Int>? = null
    /**
     * From the launch intent, then replaced by each onContentSelected or onFolderContentSelected;
     * it is the default charge for every order, cart and payment call.
     */
    private var amount: Long = 0
    var folderId = -1
    var courseId = -1
    var courseName: String? = ""
    var folderIsFree: Int? = null
    var isDetailView: Boolean? = false
    var contentModel: ContentBaseModel? = null
    /**
     * Starts as an empty States; the state picker adapter replaces it through setSelectedState,
     * and confirmStateSelection treats an empty name as "nothing picked".
     */
    private var selectedState: GetOverviewModel.States = GetOverviewModel.States()
    /**
     * -1 until onOverviewLoaded finds a shipment address for a subscribed user; onPaymentRequested
     * checks it through ViewUtils.isInvalidId.
     */
    var deliveryAddressId: Int? = -1
    /**
     * -1 marks "no pending installment amount". onSubscriptionPaid sets it and
     * resetSubscriptionTime restores it; while set, it takes the place of amount in the
     * installment order and gateway cart calls.
     */
    var pendingSubscriptionTime: Long? = -1L


    /**
     * The layout must already be set, because the toolbar is looked up by id.
     * onOptionsItemSelected routes its up arrow to onBackPressed.
     */
    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }



    override fun isInstallmentAlert(): Boolean {
        return hasInstallmentAlert
    }

    /**
     * Alert states 0 and 3 show nothing. Any other state, including a null one when installments
     * is missing, shows the sheet only if installments and its alert are both present.
     */
    private fun showInstallmentAlert() {
        if (overViewModel?.overViewCourseModel?.installments?.installmentAlertState == 0) return
        if (overViewModel?.overViewCourseModel?.installments?.installmentAlertState != 3) {
            overViewModel?.overViewCourseModel?.installments?.let {
                if (it.installmentAlert != null) {
                    val paymentInstallmentBottomSheet = InstallmentBottomSheet.newInstance(
                        it.installmentAlert!!,
                        this
                    )
                    paymentInstallmentBottomSheet.show(
                        supportFragmentManager,
                        "PaymentInstallmentBottomSheet"
                    )
                }
            }
        }
    }

    /**
     * Called from outside the activity to drop the amount stored by onSubscriptionPaid, so later
     * orders fall back to amount.
     */
    override fun resetSubscriptionTime() {
        pendingSubscriptionTime = -1L
    }

    override fun onInstallmentAlertRequested() {
        showInstallmentAlert()
    }

    override fun isCoursePurchased(): Boolean {
        return ViewUtils.isOne(overViewModel?.overViewCourseModel?.metadata?.isPurchased)
    }

    /**
     * A null model or null data leaves the previous coupon fields as they are. Otherwise the
     * coupon counts as applied only when the label gives both text and a redeem id; for example,
     * text "SAVE10" with a null redeem id yields couponApplied 0 and both strings blanked to "".
     */
    override fun onCouponsLoaded(couponDetailModel: CourseCouponsModel?) {
        couponDetailModel?.let {
            it.data?.run {
                couponCode = this.label?.text
                redemptionId = this.label?.redeemId
                if (redemptionId != null && couponCode != null) {
                    couponApplied = 1
                } else {
                    couponApplied = 0
                    redemptionId = ""
                    couponCode = ""
                }
            }
        }
    }

    /**
     * contentModel must be non-null; the !! throws otherwise. Each selection pushes another
     * fragment onto the back stack, so the title and amount follow the newest level.
     */
    override fun onContentSelected(folderId: Int, contentModel: ContentBaseModel?, amount: Long, title: String) {
        supportActionBar?.title = title
        this.amount = amount
        showContentFragment(folderId, contentModel!!)
    }

    /**
     * Gateway 1 only shows a support message. Gateway 2 opens the signed payload's redirect URL in
     * the in-app web view deep link. Any other gateway, or a missing payload, falls back to the
     * CommonOnlinePayActivity flow. The CART_ADD event is logged in every branch.
     */
    override fun onSignedPayloadReceived(data: SignedPayloadData?) {
        if (data?.payload != null) {
            when (data.gatewayId) {
                1 -> {
                    showMessage(getString(R.string.juspay_contact_support))
                }
                2 -> {
                    val deeplinkModel = DeeplinkModel()
                    deeplinkModel.screen = "UTIL_WEBVIEW"
                    deeplinkModel.paramOne = data.payload?.redirect_url
                    deeplinkModel.paramTwo = "0"
                    DeeplinkHelper.DeeplinkRouter.navigate(
                        this, deeplinkModel, presenter.userInfo.type
                    )
                }
                else -> {
                    startOnlinePayment()
                }
            }
        } else {
            startOnlinePayment()
        }
        presenter.logEvent(
            AnalyticsEvent.CART_ADD.eventId,
            courseId,
            ViewUtils.toFlag(isCoursePurchased()),
            null,
            null,
            null,
            null,
            null
        )

    }

    /**
     * Stores the overview and the presenter's chosen state before anything else, because the state
     * picker built next reads getSelectedState as its initial selection.
     */
    override fun onOverviewLoaded(
        overViewModel: GetOverviewModel.OverViewModel?,
        selectedState: GetOverviewModel.States
    ) {
        this.selectedState = selectedState
        this.overViewModel = overViewModel
        courseName = overViewModel?.overViewCourseModel?.details?.name
        overViewModel?.overViewCourseModel?.states?.let {
            showStatePicker(it)
        }
        // Example: isPreview equal to the YES toggle value with totalPayableAmount 499 takes the
        // recommendation flag from metadata. With a payable amount of 0 the flag keeps its
        // previous value, which starts as false.
        if (overViewModel != null && overViewModel.overViewCourseModel?.priceDetails?.isPreview == AppConstants.FeatureToggle.YES.value &&
            overViewModel.overViewCourseModel!!.priceDetails!!.totalPayableAmount > 0
        ) {
            recommendedCourseAvailable =
                overViewModel.overViewCourseModel?.metadata?.isRecommendedCourseAvailable == 1
        }
        // Only alert state 2 marks the alert as pending for the fragment; showInstallmentAlert
        // itself also shows the sheet for states other than 0 and 3.
        if (overViewModel?.overViewCourseModel?.installments?.installmentAlertState == 2) {
            overViewModel?.overViewCourseModel?.installments?.let {
                if (it.installmentAlert != null) {
                    hasInstallmentAlert = true
                }
            }
        }
        overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment?.let {
            purchasedViaInstallment = ViewUtils.isOne(it)
        }
        overViewModel?.overViewCourseModel?.let {
            // The shipment address id is only kept for subscribed users; otherwise
            // deliveryAddressId keeps its earlier value, which starts as -1.
            if (it.userShipmentAddress != null && presenter.isSubscribed) {
                deliveryAddressId = it.userShipmentAddress?.deliveryAddressId
            }
        }
    }

    /**
     * Stores the new order's ids and timeout for startOnlinePayment, then either shows the
     * recommendation screen or goes on to create a cart.
     */
    override fun onOrderCreated(
        orderId: String?,
        gatewayOrderId: String?,
        timeout: Int?
    ) {
        this.orderId = orderId
        this.gatewayOrderId = gatewayOrderId
        this.paymentTimeout = timeout
        openRecommendOrPayment()
    }

    /**
     * Reached when the recommendation screen returns RESULT_OK.
     */
    override fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    override fun isPurchasedViaInstallment(): Boolean {
        return purchasedViaInstallment
    }

    /**
     * Finishes only when the activity was launched in detail-view mode; folder mode ignores the
     * call.
     */
    override fun closeActivity() {
        if (isDetailView == true) finish()
    }

    /**
     * Alert state 3 blocks the call. Otherwise, only for an installment purchase, the paid amount
     * is parked in pendingSubscriptionTime and the normal payment request runs. For example,
     * contentAmount 2500 makes the installment order ask for 2500 instead of amount.
     */
    override fun onSubscriptionPaid(contentAmount: Long) {
        if (overViewModel?.overViewCourseModel?.installments?.installmentAlertState == 3) return
        if (ViewUtils.isOne(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment)) {
            pendingSubscriptionTime = contentAmount
            onPaymentRequested(SOURCE_CSL_SCREEN, true)
        }
    }

    /**
     * With the recommendation flag set, the order and coupon details and the overview serialized
     * to JSON by Gson go to RecommendBundleCourseActivity. Otherwise a cart is created, and the
     * result comes back through onCartCreated.
     */
    private fun openRecommendOrPayment() {
        if (recommendedCourseAvailable) {
            val courseObject =
                Gson().toJson(overViewModel?.overViewCourseModel)
            startActivityForResult(
                Intent(
                    this,
                    RecommendBundleCourseActivity::class.java
                ).putExtra("COURSE_ID", courseId)
                    .putExtra("ORDER_ID", orderId)
                    .putExtra(PARAM_IS_COUPON_APPLIED, couponApplied)
                    .putExtra(PARAM_REDEMPTION_ID, redemptionId)
                    .putExtra(PARAM_COUPON_CODE, couponCode)
                    .putExtra(PARAM_STATE, selectedState.name)
                    .putExtra("COURSE_OVERVIEW_MODEL", courseObject),
                OPEN_RECOMMEND_SCREEN
            )

        } else {
            // Copies the already-paid installment numbers, when present, so createCart and any
            // later onGatewaysLoaded call send the same list.
            overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers?.let {
                installmentNumbers = it
            }
            presenter.createCart(
                courseId,
                redemptionId,
                amount,
                couponCode,
                couponApplied,
                orderId,
                deliveryAddressId,
                overViewModel?.overViewCourseModel?.installments?.installmentId ?: -1,
                installmentNumbers
            )
        }
    }

    /**
     * Chooses one of three presenter entry points. With PMS enabled and an international
     * organization, it requests payment methods and waits for onGatewaysLoaded or
     * onPaymentMethodError. An installment purchase creates a course order. Any other case starts
     * a plain order.
     */
    private fun initiatePayment() {
        // The nested lets reduce to the metadata's isPmsEnabled, or null when the overview or
        // metadata is missing.
        val isPmsEnabled: Int? = overViewModel?.let {
            overViewModel?.overViewCourseModel?.metadata?.let {
                overViewModel?.overViewCourseModel?.metadata?.isPmsEnabled
            }
        }
        if (ViewUtils.isOne(isPmsEnabled) && ViewUtils.isInternational(presenter.organizationDetails?.isInternational)) {
            presenter.requestPaymentMethod(
                orgId = presenter.organizationDetails?.orgId,
                source = "online_course_payment"
            )

        } else {
            // A missing installments object gives a null installmentId, which also passes the !=
            // -1 test, so the purchasedViaInstallment check is what decides this branch.
            if (overViewModel?.overViewCourseModel?.installments?.installmentId != -1 &&
                ViewUtils.isOne(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment)
            ) {
                presenter.createCourseOrder(
                    courseId,
                    redemptionId,
                    if (ViewUtils.isNotDefault(pendingSubscriptionTime)) pendingSubscriptionTime else amount,
                    couponCode,
                    couponApplied,
                    null,
                    overViewModel?.overViewCourseModel?.installments?.installmentId
                )
            } else {
                presenter.initiateOrder(
                    courseId,
                    redemptionId,
                    amount,
                    couponCode,
                    couponApplied,
                    deliveryAddressId
                )
            }
        }
    }

    fun isDefaultStateChecked(): Boolean {
        return defaultStateChecked
    }

    fun getSelectedState(): GetOverviewModel.States {
        return selectedState
    }

    override fun getAmount(): Long {
        return amount
    }

    /**
     * Three outcomes are handled. A successful payment is verified and logged, then the payment
     * fields are reset. A successful recommendation finishes with RESULT_OK. A cancelled payment
     * is logged as failed. Any other result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PAYMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The function returns before verifying when the course id is invalid or the payment
            // screen returned no data; in that case nothing is logged and nothing is reset.
            if (ViewUtils.isInvalidCourseId(courseId) || data == null) return
            presenter.verifySubscription(
                data.getStringExtra("PARAM_ID") ?: "",
                data.getStringExtra("PARAM_RAZORPAY_ID") ?: "",
                data.getLongExtra(PARAM_AMOUNT, 0),
                isDefaultStateChecked(),
                getSelectedState().name,
                getSelectedState().key,
                couponApplied,
                redemptionId,
                couponCode,
                overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers,
                overViewModel?.overViewCourseModel?.installments?.installmentId
            )
            presenter.logEvent(
                AnalyticsEvent.SUBSCRIBE_COURSE.eventId,
                courseId,
                ViewUtils.toFlag(isCoursePurchased()),
                null,
                null,
                null,
                data.getStringExtra("PARAM_RAZORPAY_ID"),
                null
            )
            // Runs after verification is requested, so the coupon and order values sent above are
            // the ones captured before the clear.
            resetPaymentDetail()
        } else if (requestCode == OPEN_RECOMMEND_SCREEN && resultCode == Activity.RESULT_OK) {
            finishWithResult()
        } else if (requestCode == PAYMENT_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            presenter.logEvent(
                AnalyticsEvent.PAYMENT_FAILED.eventId,
                courseId,
                ViewUtils.toFlag(isCoursePurchased()),
                null,
                null,
                null,
                null,
                null
            )
        }
    }

    /**
     * Clears the order, the coupon and the recommendation flag, so the next purchase starts a
     * fresh order without them. Gateway order id, timeout and pendingSubscriptionTime are left as
     * they are.
     */
    private fun resetPaymentDetail() {
        orderId = null
        redemptionId = null
        couponCode = null
        couponApplied = 0
        recommendedCourseAvailable = false
    }

    /**
     * A count of 1 means only the first fragment remains. For example, launch adds one fragment
     * (count 1) and opening a folder adds a second (count 2): the first back pops to count 1, and
     * the next one leaves the activity.
     */
    override fun onBackPressed() {
        if (supportFragmentManager?.backStackEntryCount == 1) {
            // As the task root there is no screen underneath, so the course details screen is
            // opened by deep link before finishing.
            if (isTaskRoot) {
                val deeplinkModel = DeeplinkModel()
                deeplinkModel.screen = "COURSE_DETAILS"
                deeplinkModel.paramOne = courseId.toString()
                deeplinkModel.paramTwo = courseName
                startActivity(
                    DeeplinkHelper.DeeplinkRouter.getDeeplinkIntent(
                        this,
                        deeplinkModel
                    )
                )
                finish()
            } else {
                finish()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * injectDependencies must run before the when block, because every branch except the error one
     * uses the presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)
        setupToolbar()
        injectDependencies()
        when {
            // Detail mode requires all four extras. The content model is read as Serializable, and
            // a present but null model throws at the !! below.
            intent.hasExtra(PARAM_IS_DETAIL_VIEW) &&
                    intent.hasExtra(PARAM_COURSE_ID) && intent.hasExtra(PARAM_AMOUNT) &&
                    intent.hasExtra(PARAM_CONTENT_MODEL) -> {
                amount = intent.getLongExtra(PARAM_AMOUNT, 0)
                purchasedViaInstallment =
                    intent.getBooleanExtra("PURCHASED_VIA_INSTALLMENT", false)
                courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
                isDetailView = intent.getBooleanExtra(PARAM_IS_DETAIL_VIEW, false)
                contentModel = intent.getSerializableExtra(PARAM_CONTENT_MODEL) as ContentBaseModel?
                presenter.loadOverview(courseId, IS_ASYNC)
                // Content is only requested for a user the presenter reports as subscribed; the
                // overview is requested in both modes.
                if (presenter.isSubscribed) {
                    presenter.loadContent(courseId)
                }
                showContentFragment(courseId, contentModel!!)
                supportActionBar?.title = intent.getStringExtra(PARAM_TITLE)
            }

            // Folder mode needs folder id, amount and course id. The free flag defaults to -1 when
            // the extra is missing.
            intent.hasExtra(PARAM_FOLDER_ID) && intent.hasExtra(PARAM_AMOUNT) &&
                    intent.hasExtra(PARAM_COURSE_ID) -> {
                amount = intent.getLongExtra(PARAM_AMOUNT, 0)
                purchasedViaInstallment =
                    intent.getBooleanExtra("PURCHASED_VIA_INSTALLMENT", false)
                folderId = intent.getIntExtra(PARAM_FOLDER_ID, -1)
                courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
                folderIsFree = intent.getIntExtra(PARAM_IS_FREE_CONTENT, -1)
                showContentFragmentForFolder(
                    folderId,
                    courseId,
                    folderIsFree ?: -1
                )
                supportActionBar?.title = intent.getStringExtra(PARAM_TITLE)
                presenter.loadOverview(courseId, IS_ASYNC)
                if (presenter.isSubscribed) {
                    presenter.loadContent(courseId)
                }
            }
            else -> {
                showErrorToast(R.string.error_loading_try_again)
                finish()
            }
        }
    }

    /**
     * Detaching before super.onDestroy stops the presenter from calling back into a destroyed
     * view.
     */
    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The cart's order id replaces the stored one even when the cart is null. The recommendation
     * check is repeated here because createCart is also reached from paths other than
     * openRecommendOrPayment.
     */
    override fun onCartCreated(cart: DataCart?) {
        orderId = cart?.orderId
        if (recommendedCourseAvailable) {
            val courseObject = Gson().toJson(overViewModel?.overViewCourseModel)
            startActivityForResult(
                Intent(
                    this,
                    RecommendBundleCourseActivity::class.java
                ).putExtra("COURSE_ID", courseId)
                    .putExtra("ORDER_ID", orderId)
                    .putExtra(PARAM_IS_COUPON_APPLIED, couponApplied)
                    .putExtra(PARAM_REDEMPTION_ID, redemptionId)
                    .putExtra(PARAM_COUPON_CODE, couponCode)
                    .putExtra(PARAM_STATE, selectedState.name)
                    .putExtra("COURSE_OVERVIEW_MODEL", courseObject),
                OPEN_RECOMMEND_SCREEN
            )
        } else {
            handleGatewayCart(cart)
        }
    }



    /**
     * Fallback payment launch that sends the order, coupon, state and installment details,
     * together with the gateway order id and timeout stored by onOrderCreated.
     */
    private fun startOnlinePayment() {
        startActivityForResult(
            Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra(PARAM_AMOUNT, amount)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra(PARAM_IS_COUPON_APPLIED, couponApplied)
                .putExtra(PARAM_COUPON_CODE, couponCode)
                .putExtra(PARAM_REDEMPTION_ID, redemptionId)
                .putExtra(PARAM_COURSE_ID, courseId.toString())
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra(PARAM_STATE, selectedState.name)
                .putExtra(
                    "INSTALLMENT_ID",
                    overViewModel?.overViewCourseModel?.installments?.installmentId
                        ?: -1
                )
                .putExtra(
                    "INSTALLMENT_NUMBERS",
                    overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers
                )
                .putExtra("PARAM_GATEWAY_ORDER_ID", gatewayOrderId)
                .putExtra("PARAM_TIMEOUT", paymentTimeout.toString())
            , PAYMENT_REQUEST_CODE
        )
    }



    /**
     * Pushes a nested folder fragment with the default free flag -1 and updates the title and
     * amount for it.
     */
    override fun onFolderContentSelected(
        folderId: Int,
        amount: Long,
        courseId: Int,
        title: String
    ) {
        supportActionBar?.title = title
        this.amount = amount
        showContentFragmentForFolder(folderId, courseId)
    }

    /**
     * Same extras as startOnlinePayment, except that gateway order id, key, notes, prefill, config
     * and timeout all come from the cart; a null cart sends nulls and a "null" timeout string.
     */
    private fun startGatewayPayment(cart: DataCart?) {
        startActivityForResult(
            Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra(PARAM_AMOUNT, amount)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra(PARAM_IS_COUPON_APPLIED, couponApplied)
                .putExtra(PARAM_COUPON_CODE, couponCode)
                .putExtra(PARAM_REDEMPTION_ID, redemptionId)
                .putExtra(PARAM_COURSE_ID, courseId.toString())
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra(PARAM_STATE, selectedState.name)
                .putExtra(
                    "INSTALLMENT_ID",
                    overViewModel?.overViewCourseModel?.installments?.installmentId
                        ?: -1
                )
                .putExtra(
                    "INSTALLMENT_NUMBERS",
                    overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers
                )
                .putExtra("PARAM_GATEWAY_ORDER_ID", cart?.gatewayOrderId)
                .putExtra("PARAM_GATEWAY_KEY", cart?.gatewayKey)
                .putExtra("PARAM_GATEWAY_NOTES", cart?.gatewayNotes)
                .putExtra(PARAM_PREFILL_DATA, cart?.prefillData)
                .putExtra(PARAM_GATEWAY_CONFIG, cart?.gatewayConfig)
                .putExtra(PARAM_TIMEOUT, cart?.gatewayTimeout.toString())
            , PAYMENT_REQUEST_CODE
        )
    }

    /**
     * Razorpay and any unmatched code, including a null cart, open CommonOnlinePayActivity.
     * Tazapay and Rapidpay follow the cart's deep link instead, and do nothing if it is missing.
     * CART_ADD is logged in every case.
     */
    private fun handleGatewayCart(cart: DataCart?) {
        when {
            cart?.gatewayCode == AppConstants.PaymentGateway.RAZORPAY.value -> {
                startGatewayPayment(cart)
            }
            cart?.gatewayCode == AppConstants.PaymentGateway.TAZAPAY.value -> {
                cart?.deepLink?.let {
                    DeeplinkHelper.DeeplinkRouter.navigate(
                        this,
                        it,
                        presenter.userInfo.type
                    )
                }
            }
            cart?.gatewayCode == AppConstants.PaymentGateway.RAPIDPAY.value -> {
                cart?.deepLink?.let {
                    DeeplinkHelper.DeeplinkRouter.navigate(
                        this,
                        it,
                        presenter.userInfo.type
                    )
                }
            }
            else -> startGatewayPayment(cart)
        }
        presenter.logEvent(
            AnalyticsEvent.CART_ADD.eventId,
            courseId,
            ViewUtils.toFlag(isCoursePurchased()),
            null,
            null,
            null,
            null,
            null
        )
    }

    /**
     * Uses the same installment test as initiatePayment. An installment purchase creates a gateway
     * cart, with the pending amount taking the place of amount when set. Any other purchase starts
     * payment through the response's default gateway code.
     */
    override fun onGatewaysLoaded(gatewaysPayloadResponse: GatewaysPayloadResponse) {
        if (overViewModel?.overViewCourseModel?.installments?.installmentId != -1 &&
            ViewUtils.isOne(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment)
        ) {
            presenter.createGatewayCart(
                gatewaysPayloadResponse.data?.response?.defaultGatewayCode,
                courseId,
                redemptionId,
                if (ViewUtils.isNotDefault(pendingSubscriptionTime)) pendingSubscriptionTime else amount,
                couponCode,
                couponApplied,
                null,
                selectedState.name,
                overViewModel?.overViewCourseModel?.installments?.installmentId,
                installmentNumbers
            )
        } else {
            presenter.startPayment(
                gatewaysPayloadResponse.data?.response?.defaultGatewayCode,
                courseId,
                redemptionId,
                amount,
                couponCode,
                couponApplied,
                deliveryAddressId,
                selectedState.name
            )
        }

    }


    /**
     * Fragments are added, not replaced, and each goes on the back stack under the same tag;
     * onBackPressed depends on that stack count.
     */
    private fun showContentFragmentForFolder(folderId: Int, courseId: Int, isFree: Int = -1) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .add(
                R.id.frame_layout, ContentFragment.newInstanceForFolder(
                    folderId,
                    courseId,
                    isFree
                ), "ContentFragment"
            )
            .addToBackStack("ContentFragment")
            .commit()
    }

    /**
     * Same transaction as the folder variant but built from a content model.
     */
    private fun showContentFragment(folderId: Int, contentModel: ContentBaseModel) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .add(
                R.id.frame_layout,
                ContentFragment.newInstance(folderId, contentModel),
                "ContentFragment"
            )
            .addToBackStack("ContentFragment")
            .commit()
    }

    /**
     * Does nothing when no state picker was built, because no overview with states has loaded yet.
     */
    fun showStateDialog() {
        bottomSheetDialog?.setOnShowListener {
            expandBottomSheet(it)
        }
        bottomSheetDialog?.show()
    }

    /**
     * International organizations only see the error. Others log CART_ADD and fall back to
     * CommonOnlinePayActivity.
     */
    override fun onPaymentMethodError(msg: String?) {
        if (ViewUtils.isOne(presenter.organizationDetails?.isInternational)) {
            showMessage(msg)
        } else {
            presenter.logEvent(
                AnalyticsEvent.CART_ADD.eventId,
                courseId,
                ViewUtils.toFlag(isCoursePurchased()),
                null,
                null,
                null,
                null,
                null
            )
            startOnlinePayment()
        }
    }

    /**
     * The state sheet opens only for a non-international organization that already has a state
     * name and a valid delivery address id. Every other case goes straight to initiatePayment.
     */
    override fun onPaymentRequested(skuId: String?, isSubscription: Boolean) {
        if (!ViewUtils.isOne(presenter.organizationDetails?.isInternational) &&
            !ViewUtils.isEmptyString(selectedState.name) && !ViewUtils.isInvalidId(
                deliveryAddressId
            )
        ) {
            showStateDialog()
        } else {
            initiatePayment()
        }
    }

    /**
     * Empty body; logged events need no screen update here.
     */
    override fun onEventLogged(eventName: String, toFlag: Boolean) {
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }


    /**
     * A picked state records the checkbox and starts payment. An empty name shows a prompt
     * instead. The sheet is dismissed in both cases.
     */
    private fun confirmStateSelection(activity: ContentActivity, check: CheckBox, view: View) {
        if (activity.getSelectedState().name != "") {
            activity.defaultStateChecked = check.isChecked
            activity.initiatePayment()
            activity.bottomSheetDialog?.dismiss()
        } else {
            activity.showMessage(getString(R.string.select_your_state))
            activity.bottomSheetDialog?.dismiss()
        }
    }

    private fun onDefaultStateChanged(activity: ContentActivity, button: CompoundButton?, b: Boolean) {
        activity.defaultStateChecked = b
    }

    private fun setSelectedState(activity: ContentActivity, countryResponse: GetOverviewModel.States) {
        activity.selectedState = countryResponse
    }


    /**
     * Forces the sheet to fully expanded when shown, instead of the default partly open state; it
     * does nothing if the design_bottom_sheet frame is not found.
     */
    private fun expandBottomSheet(it: DialogInterface) {
        val d = it as BottomSheetDialog
        val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
        val behavior = bottomSheet?.let { BottomSheetBehavior.from(it) }
        behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun dismissStateSheet(activity: ContentActivity, view: View) {
        activity.bottomSheetDialog?.dismiss()
    }

    /**
     * Builds a new dialog on every overview load, replacing the previous one. The adapter starts
     * from the current selection. Its callback, the checkbox and the confirm button write back
     * into the activity fields that confirmStateSelection and verifySubscription read.
     */
    private fun showStatePicker(statesList: ArrayList<GetOverviewModel.States>) {
        val view: View = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
        bottomSheetDialog = BottomSheetDialog(this)
        val rvCountry = view.findViewById<RecyclerView>(R.id.rv_country)
        val ivClose = view.findViewById<ImageView>(co.valmera.eca.R.id.iv_close)
        val btnBottom = view.findViewById<Button>(co.valmera.eca.R.id.btn_bottom)
        val checkBoxDefaultState = view.findViewById<CheckBox>(R.id.cb_set_def)

        val stateAdapter =
            StatePickerAdapter(statesList, statesList, getSelectedState(), object : StateSelectionListener {
                override fun onStateSelected(countryResponse: GetOverviewModel.States) {
                    setSelectedState(this@ContentActivity, countryResponse)
                }
            })

        checkBoxDefaultState.setOnCheckedChangeListener { buttonView, isChecked ->
            onDefaultStateChanged(this, buttonView, isChecked)
        }

        btnBottom.setOnClickListener {
            confirmStateSelection(this, checkBoxDefaultState, it)
        }

        rvCountry.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvCountry.adapter = stateAdapter

        ivClose.setOnClickListener {
            dismissStateSheet(this, it)
        }
        bottomSheetDialog?.setContentView(view)
    }
}
