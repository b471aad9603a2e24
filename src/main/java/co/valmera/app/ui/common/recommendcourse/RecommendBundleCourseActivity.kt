/*
 * Lets a user add recommended courses to the course being bought, see coupon-based price details,
 * pick a state and pay. onCreate reads the intent extras, parsing the course overview from JSON
 * with Gson, then injects and attaches the presenter, builds the views and asks the presenter for
 * bundle courses and coupons. Presenter callbacks fill the course and price adapters, and each
 * change in the selection fetches coupons again. The bottom button sends a cart update;
 * onCartUpdated and onOrderCreated lead to startPayment, which either opens the state sheet or
 * launches payment with request code 6009, whose result onActivityResult sends for verification.
 */
package co.valmera.app.ui.common.recommendcourse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.analytics.Analytics
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.recommendcourse.adapters.CourseSelectionAdapter
import co.valmera.app.ui.common.recommendcourse.adapters.PriceDetailAdapter
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.StatePickerAdapter
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.ImageLoader
import com.github.siyamed.shapeimageview.RoundedImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.inject.Inject

/**
 * Acts as the presenter's view and as the course adapter's selection listener, so presenter
 * results and selection changes both arrive here.
 */
class RecommendBundleCourseActivity : BaseActivity(), BundleCourseView, CourseSelectionAdapter.CourseSelectionListener {
    /**
     * Chosen state; the picker adapter is built with it forced non-null, so it must already be set
     * when setupStatePicker runs.
     */
    var selectedState: GetOverviewModel.States? = null
    private var stateDialog: BottomSheetDialog? = null
    /**
     * Taken from the sheet's checkbox and passed to verifyPayment.
     */
    private var setAsDefault: Boolean = false
    /**
     * Payable amount, set from the coupon label's submit button value and sent with the cart
     * update and to payment, where it becomes 0 if still null.
     */
    private var amount: Long? = null
    private var couponCode: String? = null
    private var redemptionId: String? = null
    private var isCouponApplied: Int = 0
    /**
     * Starts as the ORDER_ID extra and is replaced by onOrderCreated; verifyPayment needs it
     * non-null.
     */
    private var orderId: String? = null

    @Inject
    lateinit var presenter: BundleCoursePresenter<BundleCourseView>

    private var courseAdapter: CourseSelectionAdapter? = null
    private var priceAdapter: PriceDetailAdapter? = null

    private var courseId: Int? = null
    var courseOverview: GetOverviewModel.OverViewCourseModel? = null
    var courseDetails: GetOverviewModel.OverviewCourseDetailModel? = null
    /**
     * State passed in by the caller; when not blank it takes priority over selectedState both in
     * verification and in deciding whether to ask for a state.
     */
    private var stateName: String = ""

    /**
     * The toolbar's up arrow acts like the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> { onBackPressed(); return true }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitvity_recommend_bundle_course)

        // Extras are read first because setupViews and setupStatePicker both depend on
        // courseOverview, and injection must come before any presenter call.
        readIntentExtras()
        injectDependencies()
        setupViews()

        presenter.loadSelectedState()
        setupStatePicker()
        setupBottomButton()

        presenter.fetchBundleCourses(courseId.toString())
        presenter.fetchCoupons(courseId.toString(), null)
    }

    /**
     * getLongExtra defaults to 0, so amount is null only when no result data came back, and then
     * the screen closes. Example: stateName "" and a selected state with name "X" give finalState
     * "X".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val amount = data?.getLongExtra("PARAM_AMOUNT", 0)
        val state = selectedState?.name
        val finalState = if (stateName.isNotBlank()) stateName else state
        if (amount != null) {
            // Only a successful result for this screen's payment request is verified; any other
            // result closes the screen.
            if (requestCode == 6009 && resultCode == Activity.RESULT_OK) {
                val razorpay_id = data?.getStringExtra(CommonOnlinePayActivity.PARAM_RAZORPAY_ID)
                presenter.verifyPayment(orderId!!, razorpay_id!!, amount, setAsDefault, finalState, isCouponApplied, redemptionId, couponCode)
            } else {
                finish()
            }
        } else
            finish()
    }

    /**
     * The sheet is built only when the overview has a state list; otherwise stateDialog stays null
     * and showStateDialog shows nothing.
     */
    private fun setupStatePicker() {
        if (courseOverview != null && courseOverview?.states != null) {
            val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
            stateDialog = BottomSheetDialog(this@RecommendBundleCourseActivity)
            with(view) {
                val rvStateList = this.findViewById<RecyclerView>(R.id.rv_country)
                val ivClose = this.findViewById<ImageView>(R.id.iv_close)
                val btnBottom = this.findViewById<Button>(R.id.btn_bottom)
                val cbSetAsDefault = this.findViewById<CheckBox>(R.id.cb_set_def)

                // The same state list is passed as both arguments, and picks made in the sheet
                // update selectedState directly.
                val statePickerAdapter = StatePickerAdapter(courseOverview?.states, courseOverview?.states, selectedState!!,
                        object :StatePickerAdapter.StateSelectionListener{
                            override fun onStateSelected(countryResponse: GetOverviewModel.States) {
                                selectedState = countryResponse
                            }
                        })

                cbSetAsDefault.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        setAsDefault = isChecked
                    }
                })

                // A state whose name equals the empty string only shows a toast; otherwise the
                // checkbox value is stored and the cart is sent again, which leads back through
                // onCartUpdated to startPayment.
                btnBottom.setOnClickListener {
                    if (selectedState?.name.equals("", false)) {
                        showToast(getString(R.string.select_your_state))
                        stateDialog?.dismiss()
                    } else {
                        setAsDefault = cbSetAsDefault.isChecked
                        submitCourseSelection()
                        stateDialog?.dismiss()
                    }
                }

                rvStateList.layoutManager = LinearLayoutManager(this@RecommendBundleCourseActivity, LinearLayoutManager.VERTICAL, false)
                rvStateList.adapter = statePickerAdapter
                ivClose.setOnClickListener { stateDialog?.dismiss() }
            }
            stateDialog?.setContentView(view)
        }
    }

    /**
     * The set always contains the main course id plus the adapter's selected ids, with duplicates
     * collapsed. Example: courseId 5 and selected {5, 7} give {5, 7}.
     */
    private fun submitCourseSelection() {
        val recommendedCourse = HashSet<Int?>()
        recommendedCourse.add(courseId)
        courseAdapter?.getSelectedCourses()?.let { recommendedCourse.addAll(it) }
        presenter.updateCart(recommendedCourse, orderId, redemptionId, amount, couponCode, isCouponApplied)
    }

    private fun readIntentExtras() {
        // A missing COURSE_ID becomes 0, so courseId is never null after this and the presenter
        // receives "0".
        courseId = intent.getIntExtra("COURSE_ID", 0)
        orderId = intent.getStringExtra("ORDER_ID")
        isCouponApplied = intent.getIntExtra("PARAM_IS_COUPON_APPLIED", 0)
        redemptionId = intent.getStringExtra("PARAM_REDEMPTION_ID")
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        stateName = intent.getStringExtra("PARAM_STATE")?:""
        val overViewModelData = intent.getStringExtra("COURSE_OVERVIEW_MODEL")
        // Gson returns null for a null JSON string, leaving courseOverview and courseDetails null;
        // the views then show empty fields.
        courseOverview = Gson().fromJson(overViewModelData, object : TypeToken<GetOverviewModel.OverViewCourseModel>(){}.type)
        courseDetails = courseOverview?.details
    }

    private fun setupViews() {
        setupToolbar()
        bindSelectedCourse()
        findViewById<RecyclerView>(R.id.rv_courseList).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter gets this activity as its listener, so selection changes reach
        // onCoursesSelected.
        courseAdapter = CourseSelectionAdapter(this, courseOverview)
        findViewById<RecyclerView>(R.id.rv_courseList).adapter = courseAdapter

        findViewById<RecyclerView>(R.id.rv_priceList).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        priceAdapter = PriceDetailAdapter()
        findViewById<RecyclerView>(R.id.rv_priceList).adapter = priceAdapter
    }

    /**
     * Bundle data goes straight to the course adapter, which builds the recommendation list from
     * it.
     */
    override fun onBundleDataLoaded(bundleDataModel: BaseBundleModel) {
        setBundleData(bundleDataModel)
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.purchase_course)
    }

    override fun onCouponsLoaded(model: CourseCouponsModel?) {
        // Only the first coupon entry's price details are shown; the list is left unchanged when
        // they are absent or the coupon list is empty.
        val priceDetailsList = model?.data?.couponsList?.firstOrNull()?.priceDetails
        if(priceDetailsList != null) {
            priceAdapter?.setItems(priceDetailsList)
        }
        // The submit label sets both the button text and amount, so the price shown on the button
        // and the amount sent to payment always come from the same coupon response.
        model?.data?.label?.let {
            it.submitButton?.let {
                findViewById<Button>(R.id.btn_bottom).text = it.text
                amount = it.value
            }
        }
    }

    override fun onCartUpdated() {
        // The selection is cleared before leaving for payment, so a return here starts from an
        // empty selection. While no state is known, startPayment asks for one first, and the
        // state sheet's submit sends the selection again, so it is kept.
        if (!(selectedState?.name.equals("", false) && stateName.trim().isBlank())) courseAdapter?.clearSelection()
        startPayment()
    }

    override fun onStateSelected(state: GetOverviewModel.States) {
        selectedState = state
    }

    /**
     * The new order id replaces the one from the intent and is used by both payment and
     * verification.
     */
    override fun onOrderCreated(orderId: String, response: String) {
        this.orderId = orderId
        startPayment()
    }

    override fun onPaymentSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * The request code 6009 must match the one checked in onActivityResult. The PARAM_STATE extra
     * carries selectedState's name, not stateName.
     */
    private fun startPayment() {
        val state = selectedState?.name
        // Ask for a state first when neither a selected nor a passed-in state is known
        if (state.equals("",false) && stateName.trim().isBlank()) {
            showStateDialog()
        } else {
            // Any analytics failure is ignored so that payment still launches.
            try {
                val properties = HashMap<String, Any>()
                properties.put("ACTION", "Bundling buy click")
                properties.put("couponCode",couponCode.toString())
                Analytics.logEvent(this, properties)
            } catch (e: Exception) {
            }

            val intent = Intent(this, CommonOnlinePayActivity::class.java)
                    .putExtra("PARAM_AMOUNT", amount ?: 0L)
                    .putExtra("PARAM_ID", orderId)
                    .putExtra("PARAM_ID_LABEL", "orderId")
                    .putExtra("PARAM_IS_COUPON_APPLIED", isCouponApplied)
                    .putExtra("PARAM_COUPON_CODE", couponCode)
                    .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                    .putExtra("PARAM_COURSE_ID", courseId.toString())
                    .putExtra("PARAM_COURSE_NAME", courseOverview?.details?.name)
                    .putExtra("PARAM_STATE", selectedState?.name)
            startActivityForResult(intent, 6009)
        }
    }

    private fun setBundleData(bundleDataModel: BaseBundleModel) {
        courseAdapter?.setBundleData(bundleDataModel)
    }

    /**
     * Fills the fixed "selected course" card from courseDetails and courseOverview price details,
     * hiding parts that have no value.
     */
    private fun bindSelectedCourse() {
        findViewById<LinearLayout>(R.id.ll_subheading).visibility = View.GONE
        findViewById<View>(R.id.sectionItem)?.findViewById<TextView>(R.id.textView)?.text = getString(R.string.selected_course_caps)
        findViewById<View>(R.id.sectionItem)?.findViewById<TextView>(R.id.tvEmblem)?.visibility = View.GONE
        val selectedCourse = findViewById<View>(R.id.selectedCourse)
        selectedCourse.findViewById<TextView>(R.id.heading)?.text = courseDetails?.name
        selectedCourse.findViewById<TextView>(R.id.tv_subheading)?.text = courseDetails?.description
        selectedCourse.findViewById<TextView>(R.id.tv_emblem_text)?.text = courseDetails?.label?.text
        // The course price is formatted by CurrencyFormatter, with "/-" appended.
        selectedCourse.findViewById<TextView>(R.id.tv_price_text)?.text = "${CurrencyFormatter.getInstance().formatPrice(courseOverview?.priceDetails?.coursePrice.toString())}/-"
        // A totalAmount of -1 hides the struck-through price instead of showing it.
        if (courseOverview?.priceDetails?.totalAmount==-1L)
            selectedCourse.findViewById<TextView>(R.id.tv_striked_price_text)?.visibility = View.GONE
        else
            selectedCourse.findViewById<TextView>(R.id.tv_striked_price_text)?.text = "${courseOverview?.priceDetails?.totalAmount.toString()}"
        // A discount of exactly 0 hides the percent-off text.
        if(courseDetails?.discount == 0f) {
            selectedCourse.findViewById<TextView>(R.id.tv_off_percent_text).visibility = View.GONE
        } else {
            selectedCourse.findViewById<TextView>(R.id.tv_off_percent_text)?.text = "${courseDetails?.discount.toString()}"
        }
        // Without a tag, the label's triangle is made invisible, so it still takes up its space.
        if(courseDetails?.tag != null) {
            selectedCourse.findViewById<TextView>(R.id.tv_left_label)?.text = courseDetails?.tag?.text
        }else {
            selectedCourse.findViewById<ImageView>(R.id.iv_left_label_triangle).visibility = View.INVISIBLE
        }
        // The cart status text and icon are always hidden on this card.
        selectedCourse.findViewById<TextView>(R.id.tv_course_cart_status).visibility = View.GONE
        selectedCourse.findViewById<ImageView>(R.id.iv_course_cart_status).visibility = View.GONE
        ImageLoader.loadImage(selectedCourse.findViewById<RoundedImageView>(R.id.img_Thumbnail), courseDetails?.thumbnail, co.valmera.app.R.drawable.course_placeholder)
        ImageLoader.loadImage(selectedCourse?.findViewById<ImageView>(R.id.img_subheading_icon), courseDetails?.label?.iconUrl, co.valmera.app.R.drawable.course_placeholder)
    }

    /**
     * Each selection change fetches coupons for the main course with the new selection, and
     * onCouponsLoaded then refreshes the price list, button text and amount.
     */
    override fun onCoursesSelected(selectedCourses: HashSet<Int>) {
        presenter.fetchCoupons(courseId.toString(), selectedCourses)
    }

    /**
     * The bottom button always sends the cart update; onCouponsLoaded only changes its text.
     */
    private fun setupBottomButton() {
        findViewById<Button>(R.id.btn_bottom).setOnClickListener{
            submitCourseSelection()
    }
    }

    /**
     * Does nothing when the sheet was never built because the overview had no states.
     */
    private fun showStateDialog() {
        stateDialog?.show()
    }

    /**
     * The presenter must be injected before onAttach, and attached before any presenter call in
     * onCreate.
     */
    private fun injectDependencies() {
        getActivityComponent().inject(this@RecommendBundleCourseActivity)
        presenter.onAttach(this)
    }

    companion object

}
