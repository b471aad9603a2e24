/*
 * Shows one coupon, named by an intent extra, and lets the user change its status, limits and
 * minimum order value. The coupon code and edit flag come from the launching intent. The presenter
 * fetches the details and calls back into onCouponDetailsFetched, which fills the views and sets
 * the status flags and scope fields that later click handlers read. The bottom sheets check their
 * input against the numbers currently shown on screen, then hand the change to the presenter.
 * Every successful presenter callback fetches the details again, so the screen and those numbers
 * stay in step. The presenter must be injected and attached before the first fetch, and the status
 * flags stay null until the first response arrives.
 */
package co.valmera.app.ui.tutor.couponManagement.coupondetails

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import co.valmera.app.data.analytics.Analytics
import co.valmera.app.data.settings.config.AppConfig
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import co.valmera.app.ui.tutor.coupons.details.CouponDetailsPresenter
import co.valmera.app.ui.tutor.coupons.details.CouponDetailsView
import co.valmera.app.ui.tutor.coupons.models.CouponDetailsResponse
import co.valmera.app.ui.tutor.coupons.models.CouponStatusResponse
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ImageLoader

import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses.CouponSelectedCourses
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.inject.Inject

/**
 * Acts as the presenter's view: the presenter answers through onCouponDetailsFetched,
 * onStatusToggled and onUsageUpdated, and each of these refreshes the screen.
 */
class CouponDetails : BaseActivity(), CouponDetailsView {

    /**
     * Injected by initPresenter; as a lateinit it throws if read before that call, so
     * initPresenter must run before anything touches it.
     */
    @Inject
    lateinit var presenter: CouponDetailsPresenter<CouponDetailsView>
    /**
     * Sent with every presenter request and passed on to child screens; null when the launching
     * intent has no code extra.
     */
    var couponCode: String? = null
    /**
     * Taken from row 3 of the details table and forwarded to the course details screen when the
     * coupon covers all courses.
     */
    private var minCartValue: String? = null
    private var discountAmount: Float = 0f
    /**
     * The four status flags are null until a response arrives; after that each holds whether the
     * status type equals its upper-case string resource, and expired also covers the exhausted
     * type.
     */
    var active: Boolean? = null
    var inactive: Boolean? = null
    var expired: Boolean? = null
    var comingSoon: Boolean? = null
    /**
     * Each sheet is rebuilt every time it is opened, and the reference is kept so onUsageUpdated
     * can dismiss the sheet whose value was saved.
     */
    var usageSheet: BottomSheetDialog? = null
    var usagePerStudentSheet: BottomSheetDialog? = null
    var minOrderSheet: BottomSheetDialog? = null
    /**
     * Amount text from the response, shown at the top of every edit sheet and passed to the share
     * helper.
     */
    var amountText: String? = null
    /**
     * Holds "All" or "Few" and decides which screen a tap on assigned courses opens.
     */
    var courseScope: String? = null
    /**
     * Holds "Private" or "Public" and decides which screen a tap on total students opens.
     */
    var visibility: String? = null
    /**
     * Comes from the intent, defaulting to false; it gates the edit menu item, the toggle and
     * delete buttons and every edit sheet.
     */
    private var editable: Boolean = false
    private var createdBy = ""

    /**
     * Always goes to the coupon listing and finishes, rather than returning to whatever was below
     * in the back stack; the toolbar home button takes this path too.
     */
    override fun onBackPressed() {
        startActivity(Intent(this@CouponDetails, CouponListing::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_details)
        // The presenter must be injected and attached before the fetch below, because the fetch
        // result is delivered back to this view.
        initPresenter()
        setupToolbar()
        couponCode = intent.getStringExtra(PARAM_COUPON_CODE)
        // A missing extra gives false, which hides the edit option and every change action.
        editable = intent.getBooleanExtra(PARAM_IS_EDITABLE, false)

        presenter.fetchCouponDetails(couponCode)


        val tvHistory = findViewById<TextView>(R.id.tv_viewHistory)
        val llShareWhatsapp = findViewById<LinearLayout>(R.id.ll_shareWhatsapp)
        // These lookups use the R class of the co.valmera.eca package, so those IDs must also
        // resolve to views inside coupon_details.
        val llShareCoupon = findViewById<RelativeLayout>(co.valmera.eca.R.id.ll_shareCoupon)
        val llMakeInactive = findViewById<RelativeLayout>(co.valmera.eca.R.id.ll_makeInactive)
        val tvUsageTillDate = findViewById<LinearLayout>(R.id.tv_usageTillDate)
        val tvTotalStudents = findViewById<LinearLayout>(R.id.tv_total_students)
        val llAssignedCourses = findViewById<LinearLayout>(R.id.ll_assignedcourses)
        val llminimumOrderValue = findViewById<LinearLayout>(R.id.ll_minimumOrderValue)
        val llcouponUsageLimit = findViewById<LinearLayout>(R.id.couponUsageLimit)
        val llusagePerStudent = findViewById<LinearLayout>(R.id.usagePerStudent)
        val llDeleteLayout = findViewById<LinearLayout>(co.valmera.eca.R.id.deleteLayout)



        // The listeners are wired right after the request is sent; handlers that depend on the
        // response read the status and scope fields only when tapped.
        tvHistory.setOnClickListener { openHistory(it) }
        // Run once here from the organization details, before any coupon data exists.
        updateShareButton()



        llMakeInactive.setOnClickListener { toggleActive(it) }
        // This share button only shows a coming-soon toast.
        llShareCoupon.setOnClickListener { showComingSoon(it) }
        llShareWhatsapp.setOnClickListener { shareCoupon(it) }
        tvUsageTillDate.setOnClickListener { openUsageDetails(it) }
        tvTotalStudents.setOnClickListener { onStudentsClicked(it) }
        llAssignedCourses.setOnClickListener { onCoursesClicked(it) }
        llminimumOrderValue.setOnClickListener { onMinOrderClicked(it) }
        llusagePerStudent.setOnClickListener { onUsagePerStudentClicked(it) }
        llcouponUsageLimit.setOnClickListener { onUsageLimitClicked(it) }
        llDeleteLayout.setOnClickListener { onDeleteClicked(it) }

    }

    private fun initPresenter() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Installs the layout toolbar as the action bar with a back arrow, and onOptionsItemSelected
     * routes that arrow to the listing.
     */
    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.coupon_details))
    }

    /**
     * Handles a new intent delivered to this running instance: it swaps in the new code and edit
     * flag, invalidates the menu so onPrepareOptionsMenu runs again, and fetches the new coupon.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        this.couponCode = intent?.getStringExtra(PARAM_COUPON_CODE)
        // A null intent or a missing extra both give false.
        this.editable = intent?.getBooleanExtra(PARAM_IS_EDITABLE, false) ?: false
        invalidateOptionsMenu()
        presenter.fetchCouponDetails(couponCode)
    }

    /**
     * Reuses a single-option menu and renames its one item to Edit; whether it shows is decided in
     * onPrepareOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.edit)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs on the first display and again after invalidateOptionsMenu, so the item follows the
        // current edit flag.
        menu?.findItem(R.id.option_1)?.isVisible = this.editable
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                // Opens the creation flow in edit mode for this coupon code.
                val intent = Intent(this@CouponDetails, CouponCreateDiscountType::class.java)
                intent.putExtra(PARAM_EDIT_COUPON, true)
                intent.putExtra(PARAM_COUPON_CODE, couponCode)
                startActivity(intent)

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A null response leaves the screen as it is. Otherwise the method fills the header, sets the
     * status flags from the status type, chooses courseScope and visibility, shows or hides the
     * action buttons per status, and fills six rows from the details table by fixed index: 0 usage
     * till date, 1 total students, 2 assigned courses, 3 minimum order value, 4 usage limit and 5
     * usage per student. The edit sheets and validators later read rows 3 to 5 back from these
     * TextViews.
     */
    override fun onCouponDetailsFetched(response: CouponDetailsResponse?) {
        response?.let {
            amountText = response.data?.amount

            // The exhausted banner is shown only when the response carries exhaustion info;
            // otherwise it is hidden, so a coupon that recovers loses the banner on the next
            // fetch.
            response.data?.usageExhaustedInfo?.let { exhaustedInfo ->
                findViewById<TextView>(R.id.usageExhaustedLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.usageExhaustedLayout).text = exhaustedInfo.subtitle
                ImageLoader.setTextColor(findViewById(R.id.usageExhaustedLayout), exhaustedInfo.bgColor, "#000000")
            } ?: run {
                findViewById<TextView>(R.id.usageExhaustedLayout).visibility = View.GONE
            }

            response.data?.let { data ->
                discountAmount = data.discountValue
            }
            response.data?.created_by?.let { creator ->
                createdBy = creator
            }

            findViewById<TextView>(R.id.couponCreatedBy).text = response.data?.couponCreatedBy
            findViewById<TextView>(R.id.amountLabel).text = response.data?.amount
            findViewById<TextView>(R.id.studentType).text = response.data?.studentType?.typeName
            ImageLoader.setTextColor(
                findViewById(R.id.studentType),
                response.data?.studentType?.typeColor,
                "#99000000"
            )

            findViewById<TextView>(R.id.couponStatus).text = response.data?.couponStatus?.text
            // Tints the status label with the server color, falling back to a fixed color when
            // none is sent.
            ImageLoader.setDrawableColor(
                findViewById<LinearLayout>(R.id.llLabel_couponStatus).background, Color.parseColor(
                    response.data?.couponStatus?.color ?: "#52B062"
                )
            )

            findViewById<TextView>(R.id.couponName).text = response.data?.couponName
            findViewById<TextView>(R.id.titleCouponCode).text =
                response.data?.fieldCouponCode?.title + " : "
            findViewById<TextView>(R.id.couponCode).text = response.data?.fieldCouponCode?.text

            // Kotlin's equals on a nullable String gives false for null, so after any response
            // every flag is a real Boolean; for example a type equal to the exhausted resource
            // makes expired true and the other three false.
            active = response.data?.couponStatus?.type.equals(getString(R.string.active_caps))
            expired =
                response.data?.couponStatus?.type.equals(getString(R.string.expired_caps)) || response.data?.couponStatus?.type.equals(
                    getString(R.string.exhausted_caps)
                )
            comingSoon = response.data?.couponStatus?.type.equals(getString(R.string.coming_soon_caps))
            inactive = response.data?.couponStatus?.type.equals(getString(R.string.inactive_caps))

            // Only the exact values "All" or "ALL" in row 2 give "All"; anything else, such as
            // "3", "all" or a missing row value, gives "Few".
            this@CouponDetails.courseScope =
                if (response.data?.couponDetailsTable?.get(2)?.value.equals("All") || response.data?.couponDetailsTable?.get(2)?.value.equals(
                        "ALL"
                    )
                ) "All" else "Few"
            // Matches "Private" ignoring case, so "PRIVATE" or "private" gives Private and every
            // other type, null included, gives Public.
            this@CouponDetails.visibility =
                if (response.data?.studentType?.type.equals("Private", ignoreCase = true)) {
                    "Private"
                } else {
                    "Public"
                }
            // Expired or exhausted coupons cannot be toggled or shared, and the delete button
            // appears only when the coupon is editable.
            if (expired!!) {
                findViewById<LinearLayout>(R.id.deleteLayout).visibility =
                    if (editable) View.VISIBLE else View.GONE
                findViewById<RelativeLayout>(R.id.ll_makeInactive).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_shareWhatsapp).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bottom_shareWhatsapp).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.ll_shareCoupon).visibility = View.GONE

            }
            // Coming-soon coupons get the same treatment as expired ones.
            if (comingSoon!!) {
                findViewById<LinearLayout>(R.id.deleteLayout).visibility =
                    if (editable) View.VISIBLE else View.GONE
                findViewById<RelativeLayout>(R.id.ll_makeInactive).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_shareWhatsapp).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bottom_shareWhatsapp).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.ll_shareCoupon).visibility = View.GONE
            }
            // Each status block sets only the views it names; any view a block leaves out keeps
            // whatever visibility the layout or an earlier response gave it, as ll_shareCoupon
            // does here.
            if (active!!) {
                // In the editable case delete is shown even while active, but tapping it while
                // active opens the cannot-delete dialog rather than deleting.
                if (editable) {
                    val img = ErrorLogger.getDrawable(R.drawable.make_inactive, this@CouponDetails)
                    findViewById<RelativeLayout>(R.id.ll_makeInactive).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_makeinactive).background = img
                    findViewById<TextView>(R.id.makeinactive_button).text =
                        getString(R.string.make_inactive)
                    val llDeleteLayout = findViewById<LinearLayout>(R.id.deleteLayout)
                    llDeleteLayout.visibility = View.VISIBLE
                } else {
                    findViewById<RelativeLayout>(R.id.ll_makeInactive).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.deleteLayout).visibility = View.GONE
                }
                // WhatsApp sharing is offered for active coupons whether or not they are editable.
                findViewById<LinearLayout>(R.id.ll_shareWhatsapp).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.bottom_shareWhatsapp).visibility = View.VISIBLE
            }
            if (inactive!!) {
                if (editable) {
                    // The same toggle button is relabeled to make the coupon active again, and
                    // toggleActive picks the direction from the active flag.
                    val img = ErrorLogger.getDrawable(R.drawable.make_active, this@CouponDetails)
                    findViewById<RelativeLayout>(R.id.ll_makeInactive).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_makeinactive).background = img
                    findViewById<TextView>(R.id.makeinactive_button).text =
                        getString(R.string.make_active)
                    val llDeleteLayout = findViewById<LinearLayout>(R.id.deleteLayout)
                    llDeleteLayout.visibility = View.VISIBLE
                } else {
                    val llMakeInactive = findViewById<RelativeLayout>(R.id.ll_makeInactive)
                    llMakeInactive.visibility = View.GONE
                    val llDeleteLayout = findViewById<LinearLayout>(R.id.deleteLayout)
                    llDeleteLayout.visibility = View.GONE
                }
                findViewById<LinearLayout>(R.id.ll_shareWhatsapp).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bottom_shareWhatsapp).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.ll_shareCoupon).visibility = View.GONE
            }
            // The start time arrives as a string of epoch milliseconds and is turned into a date
            // and time by formatDateString.
            findViewById<TextView>(R.id.startDateTime).text = formatDateString(response.data?.startTime)
            val endDate = response.data?.endTime
            // "-1" marks a coupon without an end date
            if (endDate == "-1") {
                findViewById<TextView>(R.id.endDateTime).text =
                    getString(R.string.unlimited_in_coupon)
            } else {
                findViewById<TextView>(R.id.endDateTime).text =
                    formatDateString(endDate)
            }
            findViewById<TextView>(R.id.usageTillDateText).text =
                response.data?.couponDetailsTable?.get(0)?.title
            findViewById<TextView>(R.id.numberUsageTillDate).text =
                response.data?.couponDetailsTable?.get(0)?.value
            findViewById<TextView>(R.id.totalStudentsText).text =
                response.data?.couponDetailsTable?.get(1)?.title
            findViewById<TextView>(R.id.number_totalStudents).text =
                response.data?.couponDetailsTable?.get(1)?.value

            findViewById<TextView>(R.id.assignedCoursesText).text =
                response.data?.couponDetailsTable?.get(2)?.title
            findViewById<TextView>(R.id.number_assignedcourses).text =
                response.data?.couponDetailsTable?.get(2)?.value

            // Kept for onCoursesClicked, which forwards it to the course details screen.
            this@CouponDetails.minCartValue = response.data?.couponDetailsTable?.get(3)?.value
            findViewById<TextView>(R.id.minOrderValueText).text =
                response.data?.couponDetailsTable?.get(3)?.title
            findViewById<TextView>(R.id.number_minimumOrderValue).text =
                response.data?.couponDetailsTable?.get(3)?.value
            findViewById<TextView>(R.id.couponUsageLimitText).text =
                response.data?.couponDetailsTable?.get(4)?.title
            findViewById<TextView>(R.id.number_couponUsageLimit).text =
                response.data?.couponDetailsTable?.get(4)?.value
            findViewById<TextView>(R.id.usagePerStudentText).text =
                response.data?.couponDetailsTable?.get(5)?.title
            findViewById<TextView>(R.id.number_usagePerStudent).text =
                response.data?.couponDetailsTable?.get(5)?.value
        }
    }

    /**
     * Gets the result of a delete or a status toggle. A delete counts as successful only when the
     * deleted flag is present and true. A toggle counts as successful whenever status is present,
     * whatever its value, and makeActive picks the toast. Any success fetches the details again,
     * and a missing flag shows the generic error.
     */
    override fun onStatusToggled(response: CouponStatusResponse?, isDelete: Boolean?, makeActive: Boolean) {
        if (isDelete == true) {
            response?.data?.deleted?.let { isDeleted ->
                if (isDeleted) {
                    showToast(getString(R.string.coupon_code_deleted))
                    presenter.fetchCouponDetails(couponCode)
                } else {
                    showError(R.string.something_went_wrong)
                }
            } ?: showError(R.string.something_went_wrong)
        } else {
            response?.data?.status?.let {
                if (makeActive) {
                    showToast(getString(R.string.coupon_activated))
                } else {
                    showToast(getString(R.string.coupon_inactivated))
                }
                presenter.fetchCouponDetails(couponCode)
            } ?: showError(R.string.something_went_wrong)
        }
    }

    /**
     * The field code says which sheet was saved: 0 is minimum order value, 1 is the overall usage
     * limit and 2 is usage per student. Any other code dismisses nothing but still fetches again.
     * The fetch refreshes the on-screen numbers that the validators compare against.
     */
    override fun onUsageUpdated(response: CouponStatusResponse?, field: Int) {
        response?.data?.status?.let {
            when (field) {
                0 -> {
                    minOrderSheet?.dismiss()
                    showToast(getString(R.string.min_order_value_updated))
                }
                1 -> {
                    usageSheet?.dismiss()
                    showToast(getString(R.string.coupon_usage_limit_updated))
                }
                2 -> {
                    usagePerStudentSheet?.dismiss()
                    showToast(getString(R.string.usage_per_student_updated))
                }
            }
            presenter.fetchCouponDetails(couponCode)

        } ?: showError(R.string.something_went_wrong)
    }

    /** click listners **/

    private fun openHistory(view: View) {
        val intent = Intent(this@CouponDetails, CouponHistory::class.java)
        intent.putExtra(PARAM_COUPON_CODE, couponCode)
        startActivity(intent)

    }

    /**
     * Chooses between the generic share style and the WhatsApp style based on the organization's
     * isGenericShare flag as judged by ViewUtils.isTrue; a null organization is passed on to
     * isTrue.
     */
    private fun updateShareButton() {
        val organizationData = presenter.getOrganizationDetails()
        if (ViewUtils.isTrue(organizationData?.isGenericShare)) {
            findViewById<LinearLayout>(R.id.ll_shareWhatsapp).background = ContextCompat.getDrawable(this, R.drawable.bg_btn_primary)
            findViewById<TextView>(R.id.tv_share_whatsapp).text = getString(R.string.share_this_coupon)
            findViewById<ImageView>(R.id.ivShareIcon).setImageResource(R.drawable.ic_generic_share)
        } else {
            findViewById<LinearLayout>(R.id.ll_shareWhatsapp).background = ContextCompat.getDrawable(this, R.drawable.bg_btn_share_whatsapp)
            findViewById<TextView>(R.id.tv_share_whatsapp).text = getString(R.string.share_on_whatsapp)
            findViewById<ImageView>(R.id.ivShareIcon).setImageResource(R.drawable.ic_whatsapp_outline)
        }
    }

    /**
     * An active coupon is offered deactivation; inactive, expired, coming-soon or a flag that is
     * still null all lead to the make-active dialog.
     */
    private fun toggleActive(view: View) {
        if (active == true) {
            showActiveDialog(false)
        } else {
            showActiveDialog(true)
        }
    }

    private fun showComingSoon(view: View) {
        showToast(getString(R.string.coming_soon))
    }



    /**
     * Builds a message from the app name and a store address carrying the organization code, then
     * leaves the formatting and the share intent to CurrencyFormatter. The generic share flag
     * defaults to 0 when there are no organization details.
     */
    private fun shareCoupon(view: View) {
        val appName = getString(R.string.app_name)
        val appUrl = "http://shop.example/app/store?orgCode=" + AppConfig.getOrgCode()
        val msg = appName + " App : " + appUrl
        CurrencyFormatter.getInstance().shareCoupon(
            this,
            msg,
            amountText,
            couponCode,
            presenter.getOrganizationDetails()?.isGenericShare ?: 0
        )
    }

    private fun openUsageDetails(view: View) {
        val intent = Intent(this@CouponDetails, CouponUsageDetails::class.java)
        intent.putExtra(PARAM_COUPON_CODE, couponCode)
        startActivity(intent)

    }

    /**
     * A public coupon opens the general student selection screen without a coupon code, while a
     * private one opens its own student list with the code and edit flag. Before the first
     * response visibility is null, which takes the private branch.
     */
    private fun onStudentsClicked(view: View) {
        if (visibility == "Public") {
            val intent = Intent(this@CouponDetails, CouponStudentSelection::class.java)
            intent.putExtra("COUPON_DETAILS_SCREEN", true)
            startActivity(intent)
        } else {
            val intent = Intent(this@CouponDetails, CouponStudentDetails::class.java)
            intent.putExtra(PARAM_COUPON_CODE, couponCode)
            intent.putExtra(PARAM_IS_EDITABLE, editable)
            startActivity(intent)
        }
    }

    /**
     * When the coupon covers all courses it opens course details with the minimum cart value;
     * otherwise it opens the selected-courses list for this code. A null courseScope before the
     * first response takes the second branch.
     */
    private fun onCoursesClicked(view: View) {
        if (courseScope == "All") {
            val intent = Intent(this@CouponDetails, CouponCourseDetails::class.java)
            intent.putExtra(PARAM_COUPON_TYPE, "COUPON_DETAILS_SCREEN")
            intent.putExtra(PARAM_MINIMUM_CART_VALUE, minCartValue)
            startActivity(intent)
        } else {
            val intent = Intent(this@CouponDetails, CouponSelectedCourses::class.java)
            intent.putExtra(PARAM_COUPON_CODE, couponCode)
            intent.putExtra(PARAM_IS_EDITABLE, editable)
            startActivity(intent)
        }

    }

    /**
     * Builds a fresh sheet and then shows it; users who cannot edit only get a toast.
     */
    private fun onMinOrderClicked(view: View) {
        if (editable) {
            showMinOrderSheet(amountText)
            minOrderSheet?.show()
        } else {
            showToast(getString(R.string.coupon_created_by_other_tutor))
        }
    }

    private fun onUsagePerStudentClicked(view: View) {
        if (editable) {
            showUsagePerStudentSheet(amountText)
            usagePerStudentSheet?.show()
        } else showToast(getString(R.string.coupon_created_by_other_tutor))
    }

    private fun onUsageLimitClicked(view: View) {
        if (editable) {
            showUsageSheet(amountText)
            usageSheet?.show()
        } else {
            showToast(getString(R.string.coupon_created_by_other_tutor))
        }
    }

    /**
     * Does nothing until the first response sets active; an active coupon gets the cannot-delete
     * dialog and any other status gets the delete confirmation.
     */
    private fun onDeleteClicked(view: View) {
        active?.let {
            if (it) {
                showCannotDeleteDialog()
            } else {
                showDeleteDialog()
            }
        }
    }


    /** bottomsheet setup **/

    private fun showMinOrderSheet(amount: String?) {
        // Each call replaces the previous sheet object, so onUsageUpdated always dismisses the
        // most recently built one.
        minOrderSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.coupon_botomsheet_edit_minimumordervalue, null)
        minOrderSheet?.setContentView(view)
        // The peek height is the display height in pixels, so the collapsed sheet is as tall as
        // the screen.
        minOrderSheet?.behavior?.setPeekHeight(
            DisplayMetrics().also {
                windowManager.defaultDisplay.getMetrics(it)
            }.heightPixels, false
        )

        val value = view.findViewById<EditText>(R.id.value)
        val amount = view.findViewById<TextView>(R.id.amount)
        // These locals shadow the couponCode field and the amount parameter, which is why the
        // field is read as this.couponCode below.
        val couponCode = view.findViewById<TextView>(co.valmera.eca.R.id.couponCode)
        val tvSave = view.findViewById<Button>(R.id.tvSave)


        amount.text = amountText
        couponCode.text = this.couponCode
        // Prefills from the value currently shown on screen, with the cursor placed at the end.
        value.setText(findViewById<TextView>(R.id.number_minimumOrderValue).text.toString())
        value.setSelection(value.text.length)
        tvSave.setOnClickListener { onMinOrderSave(value, it) }
        view.findViewById<ImageView>(R.id.tvCross).setOnClickListener { onMinOrderSheetClose(it) }
    }

    private fun onMinOrderSheetClose(it: View?) {
        minOrderSheet?.dismiss()
    }

    /**
     * Blank or whitespace-only input shows a toast. Otherwise the text is parsed as an Int for
     * validation and as a Float for the request; for example "500" is checked as 500 and sent as
     * 500.0.
     */
    private fun onMinOrderSave(value: EditText, it: View?) {
        if (value.text.toString().trim().isNotBlank()) {
            if (validateMinOrder(value.text.toString().toInt())) presenter.updateMinimumOrderValue(
                couponCode,
                value.text.toString().toFloat()
            )
        } else {
            showToast(getString(R.string.min_order_value_not_be_empty))
        }
    }

    /**
     * Prefills the per-student sheet. When the shown value equals the no-limit string, ignoring
     * case, the field shows the unlimited text, is disabled and the checkbox starts checked.
     * Otherwise the shown number is copied in and the field stays editable.
     */
    private fun showUsagePerStudentSheet(amount: String?) {
        this.usagePerStudentSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.coupon_botomsheet_edit_usageperstudent, null)
        this.usagePerStudentSheet?.setContentView(view)

        this.usagePerStudentSheet?.behavior?.setPeekHeight(
            DisplayMetrics().also {
                windowManager.defaultDisplay.getMetrics(it)
            }.heightPixels, false
        )

        val unlimited = view.findViewById<Button>(R.id.tvSave)
        val value = view.findViewById<EditText>(R.id.value)
        val amount = view.findViewById<TextView>(R.id.amount)
        val couponCode = view.findViewById<TextView>(co.valmera.eca.R.id.couponCode)
        val checkbox = view.findViewById<CheckBox>(R.id.unlimitedCheckbox)
        val tvUnlimited = view.findViewById<TextView>(R.id.tvUnlimited)

        amount.text = amountText
        couponCode.text = this.couponCode

        if (findViewById<TextView>(R.id.number_usagePerStudent).text.toString().equals(getString(
                R.string.no_limit), ignoreCase = true)) {
            value.setText(getString(R.string.unlimited_in_coupon))
            disableView(value)
            // The checkbox is preset before its listener is attached at the end of this method, so
            // the prefill does not trigger onUnlimitedPerStudentChecked.
            checkbox.isChecked = true
        } else {
            value.setText(findViewById<TextView>(R.id.number_usagePerStudent).text.toString())
            enableView(value)
        }

        // Tapping the label flips the checkbox, and that change runs the listener below.
        tvUnlimited.setOnClickListener { toggleUnlimitedCheckbox(checkbox, it) }
        value.setSelection(value.text.length)
        checkbox.setOnCheckedChangeListener { v, b ->
            onUnlimitedPerStudentChecked(
                value,
                v,
                b
            )
        }
        unlimited.setOnClickListener { onUsagePerStudentSave(checkbox, value, it) }
        view.findViewById<ImageView>(R.id.tvCross)
            .setOnClickListener { onUsagePerStudentClose(it) }
    }

    private fun toggleUnlimitedCheckbox(checkbox: CheckBox, it: View) {
        checkbox.isChecked = !checkbox.isChecked
    }

    private fun onUsagePerStudentClose(it: View?) {
        usagePerStudentSheet?.dismiss()
    }

    /**
     * With the box unchecked, a non-empty number is validated and then sent. With it checked, -1
     * is sent only if the overall usage limit shown on screen is also no limit; for example an
     * overall limit of 100 makes unlimited per-student usage fail with a toast.
     */
    private fun onUsagePerStudentSave(checkbox: CheckBox, value: EditText, it: View?) {
        if (!checkbox.isChecked) {
            if (value.text.toString().trim().isNotEmpty()) {
                if (validateUsagePerStudent(value.text.toString().toInt())) {
                    presenter.updateUsagePerStudent(couponCode, value.text.toString().toInt())
                }
            } else {
                showToast(getString(R.string.usage_per_student_should_not_empty))
            }
        } else {
            if (findViewById<TextView>(R.id.number_couponUsageLimit).text.toString().trim().equals(getString(
                            R.string.no_limit), ignoreCase = true)
            ) {
                // -1 stands for no limit
                presenter.updateUsagePerStudent(couponCode, -1)
            } else {
                showToast(getString(R.string.usage_per_student_should_not_be_greater_than_coupon_usage))
            }
        }
    }

    /**
     * Checking the box replaces the input with the unlimited text and locks it; unchecking it
     * clears the field and unlocks it, so the user must type a new number.
     */
    private fun onUnlimitedPerStudentChecked(
        value: EditText,
        v: CompoundButton,
        b: Boolean
    ) {
        if (b) {
            value.setText(getString(R.string.unlimited_in_coupon))
            disableView(value)
        } else {
            value.setText("")
            enableView(value)
        }
    }


    /**
     * Follows the same pattern as the per-student sheet, but reads and saves the overall usage
     * limit from row 4.
     */
    private fun showUsageSheet(amount: String?) {
        this.usageSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.coupon_bottomsheet_editoverallusage, null)
        usageSheet?.setContentView(view)

        usageSheet?.behavior?.setPeekHeight(
            DisplayMetrics().also {
                windowManager.defaultDisplay.getMetrics(it)
            }.heightPixels, false
        )

        val tvSave = view.findViewById<Button>(R.id.tvSave)
        val value = view.findViewById<EditText>(R.id.value)
        val amount = view.findViewById<TextView>(R.id.amount)
        val couponCode = view.findViewById<TextView>(co.valmera.eca.R.id.couponCode)
        val unlimitedCheckbox = view.findViewById<CheckBox>(R.id.unlimitedCheckbox)
        val tvUnlimited = view.findViewById<TextView>(R.id.tvUnlimited)


        if (findViewById<TextView>(R.id.number_couponUsageLimit).text.toString().equals(getString(
                R.string.no_limit), ignoreCase = true)) {
            value.setText(getString(R.string.unlimited_in_coupon))
            disableView(value)
            unlimitedCheckbox.isChecked = true
        } else {
            value.setText(this.findViewById<TextView>(R.id.number_couponUsageLimit).text.toString())
            enableView(value)
        }

        value.setSelection(value.text.length)
        tvUnlimited.setOnClickListener { toggleCheckbox(unlimitedCheckbox, it) }

        // Attached after the checkbox is preset, so the prefill does not clear or relock the
        // field.
        unlimitedCheckbox.setOnCheckedChangeListener { v, b -> onUnlimitedChecked(value, v, b) }

        amount.text = this.amountText
        couponCode.text = this.couponCode
        tvSave.setOnClickListener { onUsageLimitSave(unlimitedCheckbox, value, it) }
        view.findViewById<ImageView>(R.id.tvCross).setOnClickListener { onUsageSheetClose(it) }
    }

    /**
     * Turns off enabled, focus and click together so the unlimited placeholder cannot be edited;
     * enableView turns all four back on.
     */
    private fun disableView(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    private fun toggleCheckbox(checkbox: CheckBox, it: View?) {
        checkbox.isChecked = !checkbox.isChecked
    }

    private fun onUsageSheetClose(it: View?) {
        usageSheet?.dismiss()
    }

    /**
     * A checked box sends -1 with no validation. An unchecked box needs a non-empty number that
     * passes validateUsageLimit.
     */
    private fun onUsageLimitSave(
        unlimitedCheckbox: CheckBox,
        value: EditText,
        it: View?
    ) {
        if (!unlimitedCheckbox.isChecked) {
            if (value.text.toString().trim().isNotEmpty()) {
                if (validateUsageLimit(value.text.toString().toInt())) presenter.updateCouponUsageLimit(
                    couponCode,
                    value.text.toString().toInt()
                )
            } else {
                showToast(getString(R.string.coupon_usage_minit_should_not_empty))
            }
        } else presenter.updateCouponUsageLimit(couponCode, -1)
    }

    /**
     * Behaves like onUnlimitedPerStudentChecked, but for the overall usage limit sheet.
     */
    private fun onUnlimitedChecked(
        value: EditText,
        v: CompoundButton,
        b: Boolean
    ) {
        if (b) {
            value.setText(getString(R.string.unlimited_in_coupon))
            disableView(value)
        } else {
            value.setText("")
            enableView(value)
        }
    }

    private fun enableView(view: View) {
        view.isEnabled = true
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true
    }



    /**
     * Both handlers are empty, so pressing a button in the cannot-delete dialog runs no action in
     * this activity.
     */
    class CouponDialogCallback : ConfirmDialog2.ConfirmDialogListener {
        override fun onPositiveClick(position: Int) {

        }

        override fun onNegativeClick(position: Int) {

        }
    }

    /**
     * The label chosen here goes into both the question and the positive button. The button text
     * upper-cases it with Locale.ROOT, so its casing does not depend on the device locale.
     * Confirming sends the request, and the result comes back through onStatusToggled.
     */
    private fun showActiveDialog(makeActive: Boolean) {
        val label = if (makeActive) {
            getString(R.string.active_small)
        } else {
            getString(R.string.inactive_small)
        }
        val builder = AlertDialog.Builder(this)
                .setMessage(getString(R.string.sure_to_make_coupon_active_inactive) + " " + couponCode + " " + label + "?")
                .setCancelable(false)
                .setNegativeButton(
                    getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, id ->
                        dialog?.dismiss()
                    }
                ).setPositiveButton(
                    getString(R.string.make_active_inactive, label.uppercase(Locale.ROOT)),
                    DialogInterface.OnClickListener { dialog, id ->
                        presenter.makeCouponActiveInactive(couponCode, makeActive)
                        dialog?.dismiss()
                    })
        val dialog = builder.create()
        // The dialog has just been created, so isShowing is false and show always runs.
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * Shows a dialog that cannot be cancelled, with a single okay button, explaining that an
     * active coupon cannot be deleted.
     */
    private fun showCannotDeleteDialog() {
        val dialog = ConfirmDialog2(
            this,
            1,
            R.drawable.ic_close_cross_red_circle,
            getString(R.string.cannot_delete_coupon),
            getString(R.string.your_coupon_code_is_active_visible),
            getString(R.string.okay),
            CouponDialogCallback(),
            false,
            ""
        )
        dialog.setCancelable(false)
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * On confirm the method logs an analytics event, asks the presenter to delete and opens the
     * listing at once, without waiting for the result or finishing this activity. The analytics
     * call is wrapped so that any exception it throws does not stop the delete.
     */
    private fun showDeleteDialog() {
        val dialog = AlertDialog.Builder(this)
                .setMessage(getString(R.string.sure_to_delete_coupon, couponCode))
                .setCancelable(false)
                .setNegativeButton(
                    R.string.cancel,
                    DialogInterface.OnClickListener { dialog, id ->
                        dialog?.dismiss()
                    }
                ).setPositiveButton(
                    R.string.delete,
                    DialogInterface.OnClickListener { dialog, id ->
                        try {
                            val props = HashMap<String, Any>()
                            props["ACTION"] =
                                "Coupon code delete"
                            props["couponCode"] = couponCode.toString()
                            Analytics.logStoreBaseEvent(this, props)
                        } catch (ignored: Exception) {
                        }

                        presenter.deleteCoupon(couponCode)
                        val intent =
                            Intent(this@CouponDetails, CouponListing::class.java)
                        startActivity(intent)
                        dialog?.dismiss()
                    }).create()
        if (!dialog.isShowing) dialog.show()
    }



    /**
     * The new overall limit is rejected when per-student usage shows no limit, when it is 0, or
     * when the shown per-student number exceeds it. For example, with 3 uses per student a limit
     * of 2 is rejected and a limit of 5 passes.
     */
    private fun validateUsageLimit(usageLimit: Int): Boolean {
        val usagePerStudent = this.findViewById<TextView>(R.id.number_usagePerStudent).text.toString().trim()
        if(usagePerStudent.equals(getString(R.string.no_limit), ignoreCase = true)) {
            showToast(getString(R.string.coupon_usage_limit_not_be_lesser_than_usage_per_student))
            return false

        } else {
            if(usageLimit == 0 ) {
                showToast(getString(R.string.coupon_usage_not_be_0))
                return false

            } else {
                if (this.findViewById<TextView>(R.id.number_usagePerStudent).text.toString().toInt() > usageLimit){
                    showError(R.string.coupon_usage_limit_not_be_lesser_than_usage_per_student)
                    return false
                }
            }
        }
        return true

    }

    /**
     * Only zero is rejected here; every other parsed value is accepted.
     */
    private fun validateMinOrder(value: Int): Boolean {
        if (value == 0) {
            showToast(getString(R.string.min_order_value_not_0))
            return false
        } else {
            return true
        }
    }
    /**
     * A value of 0 is rejected. When the overall limit shows no limit any other value passes;
     * otherwise the value must not exceed the shown limit, so with a limit of 10 a value of 12
     * fails and 10 passes.
     */
    private fun validateUsagePerStudent(value: Int): Boolean {
        if (value == 0) {
            showToast(getString(R.string.usqage_should_not_0))
            return false
        } else {
            val usageLimitText = this.findViewById<TextView>(R.id.number_couponUsageLimit).text.toString().trim()
            if(usageLimitText.equals(getString(R.string.no_limit), ignoreCase = true)) {
                return true
            } else {
                val usageLimit = this.findViewById<TextView>(R.id.number_couponUsageLimit).text.toString().toInt()
                if (usageLimit >= value) {
                    return true
                } else {
                    showError(R.string.usage_per_student_should_not_be_greater_than_coupon_usage)
                    return false
                }
            }

        }

    }

    /**
     * Formats the same instant twice with device-locale patterns from DateUtils2, once for the day
     * and date and once for the time, and joins them through a two-argument string resource.
     */
    private fun formatDateTime(unixTime: Long): String {
        // java.util.Date takes milliseconds since the epoch, so the value is read as milliseconds.
        val javaDate = Date(unixTime)
        val dayDateFormat =
            SimpleDateFormat(DateUtils2.DAY_DATE_FORMAT, Locale.getDefault())
        val timeFormat =
            SimpleDateFormat(DateUtils2.TIME_FORMAT, Locale.getDefault())

        val dayDate = dayDateFormat.format(javaDate)
        val time = timeFormat.format(javaDate)

        return String.format(getString(R.string.comma_separated_full_date_time), dayDate, time)
    }

    /**
     * A null time stays null, which leaves the TextView it is assigned to empty.
     */
    private fun formatDateString(unixTime: String?): String? {
        return unixTime?.let { formatDateTime(it.toLong()) }
    }

    /**
     * Intent extra keys shared between this screen, the screens that launch it and the screens it
     * opens.
     */
    companion object {
        const val PARAM_COUPON_CODE = "PARAM_COUPON_CODE"
        const val PARAM_IS_EDITABLE = "PARAM_IS_EDITABLE"
        const val PARAM_EDIT_COUPON = "PARAM_EDIT_COUPON"
        const val PARAM_COUPON_TYPE = "PARAM_COUPON_TYPE"
        const val PARAM_MINIMUM_CART_VALUE = "PARAM_MINIMUM_CART_VALUE"
    }
}
