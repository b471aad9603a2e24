/*
 * Edits an existing course. onCreate injects the presenter, builds dialogs, spinners and
 * listeners, and requests the overview. The overview returns in onOverviewFetched, which fills the
 * form and snapshots the duration and shipment settings through saveInitialState. Price, discount
 * and the internet-charges switch drive updatePriceSummary, which keeps effectiveSellingPrice and,
 * for resold courses, resellerPriceValid current. Done runs validateCourseDetails,
 * validateBeforeSubmit and validateVideoRestrictions in turn, each stopping at the first problem.
 * Then submitCourse builds a JSON payload and sends it through the presenter, after a cover upload
 * or an installment warning when one is needed. dateMode, set by the duration radios, decides
 * which date fields are checked and sent.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.analytics.events.AnalyticsEvents
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TaxGstModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel.CategoryResponse
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.MetaData
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewModel
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.course.edit.CourseCategoryAdapter
import co.valmera.app.ui.common.course.edit.EditCoursePresenter
import co.valmera.app.ui.common.course.edit.EditCourseView
import co.valmera.app.ui.common.utils.checkTaxGstValidity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.common.utils.hide
import co.valmera.app.ui.common.utils.isAtLeast
import co.valmera.app.ui.common.utils.isZero
import co.valmera.app.ui.common.utils.show
import co.valmera.app.ui.common.utils.toIntFlag
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.ui.common.utils.upload.UploadListener
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity
import co.valmera.app.utils.AppUtils
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.TimeUtils
import co.valmera.app.utils.UploadFileTask

import com.bumptech.glide.Glide
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.FilePickerConst
import droidninja.filepicker.models.sort.SortingTypes
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_edit_course.*

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import javax.inject.Inject

/**
 * Receives presenter callbacks (the overview, categories, tax values and update results) and turns
 * them into form state. All views come from the synthetic layout imports, so every method assumes
 * setContentView has already run.
 */
class EditCourseActivity : BaseActivity(), EditCourseView {

    /**
     * Injected by attachPresenter. setupCategories and submitCourse test ::presenter.isInitialized
     * before calling it. Other methods use it directly and so rely on attachPresenter having run
     * in onCreate.
     */
    @Inject
    lateinit var presenter: EditCoursePresenter<EditCourseView>

    private var imageDialog: BottomSheetDialog? = null
    private var categoryDialog: BottomSheetDialog? = null
    private var taxValues: ArrayList<TaxGstModel> = arrayListOf()
    /**
     * Tax value from the overview metadata. onOverviewFetched selects the tax spinner entry whose
     * value equals it, and falls back to position 0 when none matches or the tax list is still
     * empty.
     */
    private var taxGstValue: Int? = -1
    private var taxGstEnabled: Int? = -1
    private var calendar: Calendar? = null
    private var courseId: Int? = null
    /**
     * Stays -1 until a duration radio reports checked. It is then 0 for a validity length, 1 for a
     * fixed expiry date and 2 for lifetime. While it is -1, validateCourseDetails and submitCourse
     * both return without sending anything.
     */
    private var dateMode = -1
    private var handler: Handler? = null
    /**
     * Written only by updateResellerPricing: false when price minus discount is below the reseller
     * minimum price. validateBeforeSubmit refuses to continue while it is false.
     */
    private var resellerPriceValid = true
    private var dateTypes: ArrayList<NameId> = arrayListOf()
    private var tentativeDays: ArrayList<NameId> = arrayListOf()
    /**
     * The tentative delivery option last picked in spinner_offline_shipment. Its id (a day count
     * from 3 to 15) is sent as tentativeDeliveryDays while the tentative delivery box is checked.
     * The default id -1 is sent if no selection event has arrived.
     */
    private var selectedTentativeDays: NameId = NameId("", -1)
    private var categories: ArrayList<CategoryResponse> = arrayListOf()
    private var selectedCategories: ArrayList<CategoryResponse> = arrayListOf()
    private var categoryAdapter: CourseCategoryAdapter? = null
    private var sharedPermissions: ArrayList<ResellPermissionModel> = arrayListOf()
    private var selectedDateType: NameId = NameId("", -1)
    /**
     * Server URL of the current cover. It is emptied when the user deletes the image, and is sent
     * as imageUrl unless a local file is uploaded instead.
     */
    private var imageUrl = ""
    /**
     * Path of a cover chosen through the file picker. When it is non-empty, submitCourse uploads
     * this file and sends the uploaded URL instead of imageUrl.
     */
    private var localImagePath: String = ""
    /**
     * Maximum watch duration in milliseconds, or -1 when none is set. onMaxDurationPicked writes
     * it, and setMaxDurationText resets it to -1 unless the restriction switch and the duration
     * box are both on.
     */
    private var maxDuration: Long = -1L
    /**
     * Tax entry last selected in spinner_taxPercent. A value of -1 means nothing was selected, and
     * submitCourse then leaves out taxGSTValue.
     */
    private var selectedTax = TaxGstModel("", -1)
    private var isOwn: Int? = -1
    private var isReselling: Int? = -1
    /**
     * Handling fee as a percent of the discounted price. It defaults to 1 and is replaced by the
     * overview's handlingFactor. With a factor of 2, a discounted price of 800 gains 16.
     */
    private var handlingFactor: Float = 1f
    private var enableHandlingFee: Int? = -1
    private var overViewModel: OverViewModel? = null
    /**
     * The price the buyer pays, computed by updatePriceSummary. A value of 0 marks an empty or
     * invalid price, and validateCourseDetails blocks saving while it is 0 or less.
     */
    private var effectiveSellingPrice: Float = 0f
    /**
     * A fraction, not a percent, of the final price owed to the content creator on resold courses.
     * onOverviewFetched derives it from priceShare.
     */
    private var sharePercent: Float = 0f
    private var enableTax: Int? = -1

    // Values at load time, compared on save to detect changes that remove installments
    private var originalDateValue: String = ""
    private var originalDateType: String = ""
    private var originalExpiryDate: String = ""
    private var originalValidityChecked: Boolean = false
    private var originalExpiryChecked: Boolean = false
    private var originalLifetimeChecked: Boolean = false
    private var originalOfflineShipment: Boolean = false

    companion object {
        /**
         * Builds the launch intent. onCreate reads PARAM_COURSE_ID back with -1 as the default and
         * calls onBackPressed for that value.
         */
        fun createIntent(context: Context, courseId: Int): Intent {
            return Intent(context, EditCourseActivity::class.java).apply {
                putExtra("PARAM_COURSE_ID", courseId)
            }
        }
    }

    // --------------------
    // Lifecycle
    // --------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_course)

        calendar = Calendar.getInstance()

        courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        if (courseId == -1) {
            onBackPressed()
        }

        // Order matters here. attachPresenter injects the presenter that setupCategories uses to
        // request the overview. setupCategories also fills dateTypes and binds the listeners that
        // onOverviewFetched relies on when it selects spinner items and checks radios.
        attachPresenter()
        setupCategories()
        loadCourseData()

        // Sets the tax percent row, slab info and spinner from taxGstEnabled as it stands now,
        // which is -1 unless the overview callback has already run. onOverviewFetched and
        // onTaxDetailsClicked change these views again later.
        findViewById<LinearLayout>(R.id.ll_gst_tax_percent).visibility =
            taxGstEnabled.checkTaxGstValidity().toVisibility()
        tv_GST_Slab_info.visibility = taxGstEnabled.checkTaxGstValidity().toVisibility()
        spinner_taxPercent.visibility = taxGstEnabled.checkTaxGstValidity().toVisibility()

        // Created on the main thread, so onUploadFailure can post UI work back to it. onDestroy
        // removes anything still queued.
        handler = Handler()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDetach()
        // Drops any pending upload-failure callback so it cannot reach the views of a destroyed
        // screen.
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    // --------------------
    // MVP callbacks
    // --------------------

    override fun onOverviewFetched(data: OverViewModel?) {
        // Fills the whole form from the overview. Checking radios and switches here fires any
        // listeners already bound in bindListeners. For that reason installment messages are
        // hidden right after each such check, and saveInitialState runs only at the end, once
        // every field holds its loaded value.
        overViewModel = data
        isOwn = data?.overViewCourseModel?.metadata?.isOwn
        taxGstValue = data?.overViewCourseModel?.metadata?.taxGSTValue
        taxGstEnabled = data?.overViewCourseModel?.metadata?.taxGSTEnabled
        // Picks the spinner index whose tax value equals the loaded taxGSTValue. If several
        // entries match, the last one wins. With no match, or an empty taxValues, the first entry
        // stays selected.
        var taxIndex = 0
        taxValues.forEachIndexed { index, value ->
            if (value.value == getTaxGstValue()) {
                taxIndex = index
            }
        }
        spinner_taxPercent.setSelection(taxIndex)
        isReselling = data?.overViewCourseModel?.metadata?.isReselling
        // priceShare is a percent, so a share of 30 gives 0.3. A missing value gives 0, and the
        // creator share in updateResellerPricing then comes only from minPrice.
        sharePercent = 0.01f * (data?.overViewCourseModel?.priceDetails?.resalePricing?.priceShare?.toFloat()
            ?: 0f)

        applyFieldEditability(data?.overViewCourseModel?.metadata)
        val _isReselling = isReselling
        // The restriction info text shows for every course that is not being resold, including
        // when isReselling is missing.
        if (_isReselling == null || _isReselling != 1) {
            tv_video_restriction_info.visibility = View.VISIBLE
        } else {
            tv_video_restriction_info.visibility = View.GONE
        }

        // ---------- Cover image ----------
        data?.overViewCourseModel?.details?.let { details ->
            imageUrl = details.thumbnail.orEmpty()
            // Glide delivers the decoded Bitmap to a CustomTarget rather than an ImageView, so its
            // width and height are available for the aspect check. Only onResourceReady touches
            // the views, so the aspect message appears only after a successful load.
            val requestOptions: RequestOptions = RequestOptions()
                .placeholder(ContextCompat.getDrawable(this@EditCourseActivity, R.drawable.course_placeholder))
                .error(ContextCompat.getDrawable(this@EditCourseActivity, R.drawable.course_placeholder))
            Glide.with(this@EditCourseActivity)
                .asBitmap()
                .apply(requestOptions)
                .load(imageUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        iv_course_cover.setImageBitmap(resource)
                        val height = resource.height
                        val width = resource.width
                        // Width over height. A 1200 by 900 image gives 1.333, which
                        // showCoverAspectFeedback rounds to 1.33 and accepts.
                        val aspect = width.toFloat() / height.toFloat()
                        showCoverAspectFeedback(aspect)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })

            et_course_name.setText(details.name)
            et_course_description.setText(details.description)
        }

        // ---------- Price ----------
        data?.overViewCourseModel?.metadata?.let { metadata ->
            et_price.setText(metadata.price.toString())
            et_discount.setText(metadata.discount.toString())
            sw_offline_shipment.isChecked = metadata.isPhysicalDeliveryEnabled.checkTaxGstValidity()
            // Hidden here because checking sw_offline_shipment just above may have run
            // onOfflineShipmentToggled against original values that saveInitialState has not yet
            // captured.
            findViewById<TextView>(R.id.physical_shipment_installment_error_msg).visibility = View.GONE

            cb_tentative_delivery.isChecked = metadata.tentativeDeliveryDays.isAtLeast(1)
            spinner_offline_shipment.isEnabled = metadata.tentativeDeliveryDays.isAtLeast(1)
            // Positions follow the order of tentativeDays built in setupSpinners: 3, 5, 7, 10, 12
            // and 15 days. A value such as 4 or 0 maps to null and leaves the spinner where it is.
            val position = when (metadata.tentativeDeliveryDays) {
                3 -> 0
                5 -> 1
                7 -> 2
                10 -> 3
                12 -> 4
                15 -> 5
                else -> null
            }
            position?.let { spinner_offline_shipment.setSelection(it) }
        }

        data?.overViewCourseModel?.priceDetails?.let { priceDetails ->
            priceDetails.handlingFactor?.let { handlingFactor = it.toFloat() }
            priceDetails.ifFeeHandledByTutor?.let {
                if (it == 1) {
                    sw_internet_charges.isChecked = true
                }
            }
        }

        // ---------- Duration / Validity ----------
        data?.overViewCourseModel?.duration?.let { duration ->
            if (duration.isLifetime == 1) {
                // Lifetime takes precedence over a fixed expiry, and a fixed expiry over a
                // validity length. Only the else branch reads expiryDateValue and expiryDateType.
                // Each branch hides installment_error_msg after checking its radio, because the
                // toggle listener compared against original flags not yet captured.
                rb_lifetime.isChecked = true
                installment_error_msg.visibility = View.GONE
            } else if (duration.isExpiryFixed == 1) {
                rb_expiry.isChecked = true
                // Server dates arrive as MM-dd-yyyy and are shown in the edit-course display
                // format. submitCourse converts the shown text back to MM-dd-yyyy.
                tv_date_expiry.text = DateUtils.convert(
                    duration.fixedExpiryDate,
                    "MM-dd-yyyy",
                    DateUtils.FORMAT_SERVER_DATE_FOR_EDIT_COURSE
                )
                installment_error_msg.visibility = View.GONE
            } else {
                rb_validity.isChecked = true
                installment_error_msg.visibility = View.GONE
                val dateValue = duration.expiryDateValue
                et_value.setText(dateValue.toString())
                // Matched by id, not position. setSelection fires the spinner listener, which
                // applies the length limit and rewrites only a value longer than it allows.
                for ((i, dt) in dateTypes.withIndex()) {
                    if (dt.id == duration.expiryDateType) {
                        selectedDateType = dt
                        tv_select_date_type.text = dt.name
                        spinner_type_date.setSelection(i)
                        break
                    }
                }
            }
        }

        // ---------- Tax details ----------
        data?.overViewCourseModel?.taxDetails?.let { taxDetails ->
            if (taxDetails.ifInclude == 1) {
                findViewById<LinearLayout>(R.id.ll_gst_tax_percent).visibility = View.VISIBLE
                tv_GST_Slab_info.visibility = View.VISIBLE
                spinner_taxPercent.visibility = View.VISIBLE
                sw_tax_details.isChecked = true
            }
        }

        // ---------- Video restriction ----------
        data?.overViewCourseModel?.videoRestrictionModel?.let { vr ->
            if (vr.isWebVideoAllowed == 1) sw_enable_web.isChecked = true
            if (vr.isVideoRestricted == 1) {
                sw_video_restriction.isChecked = true
                vr.videoMaxCount.let {
                    if (it != -1) {
                        cb_max_no_view.isChecked = true
                        et_no_of_views.setText(it.toString())
                    }
                }
                vr.videoMaxDuration.let {
                    if (it != -1L) {
                        cb_max_duration.isChecked = true
                        maxDuration = it
                        tv_max_views.text = TimeUtils.getFormattedDuration(maxDuration)
                    }
                }
            }
        }

        // ---------- Course sampling ----------
        val samplingData = data?.overViewCourseModel?.samplingData
        if (samplingData != null) {
            ll_header_course_sampling.findViewById<TextView>(R.id.tv_section_name).text = samplingData.headerText
            ll_header_course_sampling.findViewById<TextView>(R.id.tv_new_label).visibility =
                samplingData.showNewIcon.checkTaxGstValidity().toVisibility()
            ll_sampling_info.findViewById<SwitchCompat>(R.id.sw_enable_sampling).text = samplingData.text
            ll_sampling_info.findViewById<SwitchCompat>(R.id.sw_enable_sampling).isChecked =
                samplingData.isEnabled.checkTaxGstValidity()
            ll_sampling_info.findViewById<SwitchCompat>(R.id.sw_enable_sampling).isEnabled =
                samplingData.isEditable.checkTaxGstValidity()
            ll_sampling_info.findViewById<ImageView>(R.id.iv_info).visibility =
                samplingData.showHint.checkTaxGstValidity().toVisibility()
            ll_sampling_info.findViewById<TextView>(R.id.tv_course_sampling_info).visibility =
                samplingData.showHint.checkTaxGstValidity().toVisibility()
            ll_sampling_info.findViewById<TextView>(R.id.tv_course_sampling_info).text = samplingData.hintText
        } else {
            ll_sampling_info.visibility = View.GONE
        }

        // ---------- Global sharing / share fields ----------
        if (isOwn == 1) {
            // create / own
            if (data?.overViewCourseModel?.metadata?.isShareable == 1) {
                cb_global.isChecked = true
                data?.overViewCourseModel?.priceDetails?.resalePricing?.let { resalePricing ->
                    resalePricing.minPrice?.let { et_min_course_price.setText(it) }
                    resalePricing.priceShare?.let { et_share_percent.setText(it) }
                }
            }
            // Offline shipment is switched off for editing when isShareable passes
            // checkTaxGstValidity. This matches onGlobalShareToggled, which disables the shipment
            // switch whenever global sharing is on.
            sw_offline_shipment.isEnabled = !data?.overViewCourseModel?.metadata?.isShareable.checkTaxGstValidity()
            ll_pricing_breakup.visibility = View.GONE
        } else {
            // RESALE case
            if (isReselling == 1) {
                ll_tax_details.visibility = View.GONE
                data?.let {
                    data.overViewCourseModel?.priceDetails?.let { priceDetails ->
                        val canEditPrice =
                            data.overViewCourseModel?.metadata?.isPriceEditable == 1
                        // With editable pricing, the breakup starts from the stored course price
                        // and discount. Otherwise it starts from the reseller minimum price. A
                        // missing minimum skips the breakup entirely through return@let.
                        if (canEditPrice) {
                            val priceValue = priceDetails.coursePrice ?: 0f
                            updateResellerPricing(priceValue, priceDetails.discount ?: 0f)
                        } else {
                            val tutorPrice: Float =
                                priceDetails.resalePricing?.resellerMinimumPrice?.toFloat()
                                    ?: return@let
                            // Exceptions from this computation go to AppUtils.ex instead of
                            // stopping the rest of the form fill.
                            try {
                                updateResellerPricing(tutorPrice, priceDetails.discount ?: 0f)
                            } catch (e: Exception) {
                                AppUtils.ex(e)
                            }
                        }
                    }
                }
                ll_pricing_breakup.visibility = View.VISIBLE
            }

            ll_course_sharing.visibility = View.GONE
            sw_enable_web.isEnabled = false
            sw_video_restriction.isEnabled = false
            sw_enable_pdf_download.isEnabled = false
            cb_max_no_view.isEnabled = false
            et_no_of_views.isEnabled = false
            cb_max_duration.isEnabled = false
            cb_update_existing.visibility = View.GONE
            // For courses the user does not own, the sharing section is hidden, so the
            // restriction, sampling and PDF download headers are renumbered 2, 3 and 4.
            ll_header_course_restriction.findViewById<TextView>(co.valmera.eca.R.id.tv_section_no).text = "2"
            ll_header_course_sampling.findViewById<TextView>(R.id.tv_section_no).text = "3"
            ll_header_course_pdf_download.findViewById<TextView>(R.id.tv_section_no).text = "4"
        }

        // ---------- Categories ----------
        data?.overViewCourseModel?.categories?.let {
            categories.clear()
            categories.addAll(it)
            categoryAdapter?.setCategories(categories)
            categoryAdapter?.setReselling(isReselling == 1)
        }
        // An empty category list gets a single helper row with id -1, so the adapter always has a
        // row to tap. submitCourse stops with a numbered toast on any category whose itemId parses
        // to -1, so such a row has to be replaced before saving.
        if (categories.isEmpty()) {
            val helperItem = CategoryResponse().apply {
                subCat = arrayListOf()
                name = getString(R.string.new_empty_category)
                id = -1
            }
            categories.add(helperItem)
            categoryAdapter?.setCategories(categories)
        }

        // ---------- Shared permissions ----------
        sharedPermissions.clear()
        data?.overViewCourseModel?.createdBy?.sharedPermissions?.let {
            sharedPermissions.addAll(it)
        }
        val canEditPermissions = data?.overViewCourseModel?.metadata?.canEditPermissions == 1
        // The edit-permissions link in the sharing header appears only when the server allows
        // permission edits and at least one permission exists. onResellPermissionsClicked also
        // does nothing for an empty list.
        if (canEditPermissions && sharedPermissions.size > 0) {
            ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_edit_permission).visibility = View.VISIBLE
        } else {
            ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_edit_permission).visibility = View.GONE
        }

        // ---------- PDF download ----------
        sw_enable_pdf_download.isChecked = data?.overViewCourseModel?.metadata?.isDocDownloadable.checkTaxGstValidity()

        // updatePriceSummary runs once handlingFactor and the price fields are loaded.
        // saveInitialState runs after every duration and shipment control is set, giving the
        // baseline that submitCourse and the toggle listeners compare against.
        updatePriceSummary()
        saveInitialState()

        // ---------- Tax, handling fee and sharing sections ----------
        data?.overViewCourseModel?.metadata?.let {
            // These lines run after the ownership branch, so they decide the final visibility.
            // Each section shows unless its flag is exactly 0, with null counting as shown.
            // ll_tax_details and ll_course_sharing can therefore reappear after the resale branch
            // hid them.
            findViewById<LinearLayout>(R.id.ll_tax_details).visibility = (!(it.enableTax == 0)).toVisibility()
            sw_internet_charges.visibility = (!(it.enableHandlingFee == 0)).toVisibility()
            tv_title_internet_charges_info.visibility = (!(it.enableHandlingFee == 0)).toVisibility()
            ll_course_sharing.visibility = (!(it.contentMarketAccessStatus == 0)).toVisibility()

            enableTax = it.enableTax
            enableHandlingFee = it.enableHandlingFee
        }

        // Organisations whose isInternational passes checkTaxGstValidity get no offline payment
        // and shipment block.
        val userData = presenter.getOrgDetails()
        val offlinePaymentShipmentView = findViewById<LinearLayout>(R.id.ll_offline_payment_shipment)
        if (userData?.isInternational.checkTaxGstValidity()) {
            offlinePaymentShipmentView.hide()
        } else {
            offlinePaymentShipmentView.show()
        }
    }

    override fun onCourseUpdateError(message: String?) {
        showToast(message)
    }

    /**
     * Replaces the list offered in the category bottom sheet. A null result leaves it empty.
     */
    override fun onCategoriesFetched(categories: ArrayList<CategoryResponse>?) {
        selectedCategories.clear()
        categories?.let { selectedCategories.addAll(it) }
    }

    override fun onCourseUpdated(message: String?) {
        showToast(message)
        // RESULT_OK tells the caller the course changed before this screen closes.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onSubCategoriesFetched(subCategories: ArrayList<CategoryResponse>?) {
        // Opens the multi-select screen only for a non-empty list. Unlike onSubCategoryClicked,
        // this launch carries no category id or adapter position. The 1235 handler applies a
        // result only when it carries both PARAM_CAT_ID and PARAM_POS with values other than -1.
        if (subCategories.isNullOrEmpty().not()) {
            startActivityForResult(
                Intent(this, MultiItemSelectActivity::class.java)
                    .putParcelableArrayListExtra("param_selectable_list", subCategories)
                    .putParcelableArrayListExtra("param_selected_items", arrayListOf<NameId>())
                    .putExtra("PARAM_TYPE", 1)
                    .putExtra("PARAM_TITLE", getString(R.string.select_sub_categories)),
                1235
            )
        }
    }

    /**
     * Appends the received tax entries and shows their keys in the spinner. Spinner positions
     * index straight into taxValues, so the list and the adapter must keep the same order.
     */
    override fun onTaxValuesFetched(taxValuesArray: ArrayList<TaxGstModel>) {
        taxValues.addAll(taxValuesArray)
        val list = taxValues.map { it.key }
        spinner_taxPercent.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, list)
        spinner_taxPercent.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = taxValues[position]
                selectedTax = item
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    // --------------------
    // UI Setup
    // --------------------

    private fun setupToolbar() {
        setSupportActionBar(toolbar_edit)
        supportActionBar?.setTitle(R.string.label_course_edit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Default numbering runs from 1 to 6. onOverviewFetched renumbers three of these headers for
     * courses the user does not own.
     */
    private fun setupSectionHeaders() {
        ll_header_course_details.findViewById<TextView>(co.valmera.eca.R.id.tv_section_no).text = "1"
        ll_header_course_details.findViewById<TextView>(co.valmera.eca.R.id.tv_section_name)
            .setText(R.string.label_course_details)

        ll_header_course_sharing.findViewById<TextView>(co.valmera.eca.R.id.tv_section_no).text = "2"
        ll_header_course_sharing.findViewById<TextView>(co.valmera.eca.R.id.tv_section_name)
            .setText(R.string.label_course_sharing)
        ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_edit_permission)
            .setText(R.string.edit_permissions)
        ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_edit_permission).visibility = View.VISIBLE

        ll_header_course_offline_shipment.findViewById<TextView>(co.valmera.eca.R.id.tv_section_no).text = "3"
        ll_header_course_offline_shipment.findViewById<TextView>(co.valmera.eca.R.id.tv_new_label).visibility =
            View.VISIBLE
        ll_header_course_offline_shipment.findViewById<TextView>(co.valmera.eca.R.id.tv_section_name).text =
            getString(R.string.course_offline_material)

        ll_header_course_restriction.findViewById<TextView>(co.valmera.eca.R.id.tv_section_no).text = "4"
        ll_header_course_restriction.findViewById<TextView>(co.valmera.eca.R.id.tv_section_name)
            .setText(R.string.label_course_video_restriction)

        ll_header_course_sampling.findViewById<TextView>(co.valmera.eca.R.id.tv_section_no).text = "5"
        ll_header_course_sampling.findViewById<TextView>(co.valmera.eca.R.id.tv_section_name)
            .setText(R.string.preview_course)

        ll_header_course_pdf_download.findViewById<TextView>(co.valmera.eca.R.id.tv_section_no).text = "6"
        ll_header_course_pdf_download.findViewById<TextView>(co.valmera.eca.R.id.tv_section_name)
            .setText(R.string.offline_access_permission)
    }

    private fun setupCategories() {
        createImageOptionsDialog()
        tv_select_date_type.setCompoundDrawablesWithIntrinsicBounds(
            0, 0, R.drawable.ic_keyboard_arrow_down_gray, 0
        )

        if (::presenter.isInitialized) {
            // Asks the presenter for the course overview, whose answer arrives in
            // onOverviewFetched. The second argument is false here.
            courseId?.let { presenter.fetchCourseOverview(it, false) }
        }

        // Adapter callbacks work as follows. A duplicate category closes the sheet and shows a
        // message. A subcategory tap launches MultiItemSelectActivity with the category id and row
        // position, so the 1235 result can be routed back to that row. A category tap opens the
        // sheet listing selectedCategories.
        categoryAdapter = CourseCategoryAdapter(arrayListOf(), object : CourseCategoryAdapter.Listener {
            override fun onCategoryAlreadySelected(name: String) {
                categoryDialog?.dismiss()
                showMessage(
                    String.format(
                        getString(R.string.name_already_selected_category), name
                    )
                )
            }

            override fun onSubCategoryClicked(categoryId: Int, adapterPosition: Int, subCat: ArrayList<NameId>) {
                startActivityForResult(
                    MultiItemSelectActivity.createIntent(
                        this@EditCourseActivity,
                        subCat,
                        arrayListOf(),
                        1,
                        categoryId,
                        adapterPosition,
                        getString(R.string.select_sub_categories)
                    ), 1235
                )
            }

            override fun onCategoryClicked(position: Int) {
                showCategoryBottomSheet(selectedCategories, position)
            }
        })

        rv_cat_sub.layoutManager = LinearLayoutManager(
            this@EditCourseActivity, RecyclerView.VERTICAL, false
        )
        rv_cat_sub.adapter = categoryAdapter
        rv_cat_sub.isNestedScrollingEnabled = false

        // Headers, listeners, spinners and the toolbar are set up only after the adapter is
        // attached to rv_cat_sub.
        setupSectionHeaders()
        bindListeners()
        setupSpinners()
        setupToolbar()
    }

    private fun setupSpinners() {
        // Ids 3, 2 and 1 label years, months and days, and are sent as dateType. onOverviewFetched
        // matches the loaded expiryDateType against these ids, not against spinner positions.
        dateTypes.add(NameId("Year(s)", 3))
        dateTypes.add(NameId("Month(s)", 2))
        dateTypes.add(NameId("Day(s)", 1))

        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, dateTypes)
        spinner_type_date.adapter = spinnerAdapter
        spinner_type_date.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val item = dateTypes[position]
                selectedDateType = item
                tv_select_date_type.text = selectedDateType.itemName
                // Positions follow dateTypes: 0 is years, 1 is months and 2 is days.
                when (position) {
                    0 -> {
                        // Years allow at most 2 digits. Text longer than that is replaced with
                        // "99", so a value of "10" stays.
                        et_value.filters = arrayOf(InputFilter.LengthFilter(2))
                        if (et_value.text.toString().trim().length.isAtLeast(3)) {
                            et_value.setText("99")
                        }
                    }
                    1 -> {
                        // Months allow at most 3 digits, and text longer than that becomes
                        // "999".
                        et_value.filters = arrayOf(InputFilter.LengthFilter(3))
                        if (et_value.text.toString().trim().length.isAtLeast(4)) {
                            et_value.setText("999")
                        }
                    }
                    2 -> {
                        // Days allow up to 5 digits, and existing text is never shortened in this
                        // branch.
                        et_value.filters = arrayOf(InputFilter.LengthFilter(5))
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        tv_select_date_type.text = selectedDateType.itemName

        // Each entry's id is its day count, and this order must match the position mapping in
        // onOverviewFetched.
        tentativeDays.add(NameId("${getString(R.string.within)} ${"3 "}${getString(R.string.days).lowercase()}", 3))
        tentativeDays.add(NameId("${getString(R.string.within)} ${"5 "}${getString(R.string.days).lowercase()}", 5))
        tentativeDays.add(NameId("${getString(R.string.within)} ${"7 "}${getString(R.string.days).lowercase()}", 7))
        tentativeDays.add(NameId("${getString(R.string.within)} ${"10 "}${getString(R.string.days).lowercase()}", 10))
        tentativeDays.add(NameId("${getString(R.string.within)} ${"12 "}${getString(R.string.days).lowercase()}", 12))
        tentativeDays.add(NameId("${getString(R.string.within)} ${"15 "}${getString(R.string.days).lowercase()}", 15))

        spinner_offline_shipment.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, tentativeDays)
        spinner_offline_shipment.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val item = tentativeDays[position]
                selectedTentativeDays = item
            }
            override fun onNothingSelected(parent: AdapterView<*>) { }
        }
    }

    private fun bindListeners() {
        sw_tax_details.setOnClickListener { onTaxDetailsClicked(it) }

        iv_edit_course_cover.setOnClickListener { onCoverClicked(it) }

        tv_max_views.setOnClickListener { onMaxViewsClicked(it) }

        ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_edit_permission)
            .setOnClickListener { onResellPermissionsClicked(it) }

        tv_select_date_type.setOnClickListener { onDateTypeClicked(it) }

        // Internet charges toggle
        sw_internet_charges.setOnCheckedChangeListener { buttonView, isChecked -> onInternetChargesToggled(buttonView, isChecked) }

        // validity / expiry / lifetime
        rb_validity.setOnCheckedChangeListener { compoundButton, b -> onValidityToggled(compoundButton, b) }
        rb_expiry.setOnCheckedChangeListener { compoundButton, b -> onExpiryToggled(compoundButton, b) }
        rb_lifetime.setOnCheckedChangeListener { compoundButton, b -> onLifetimeToggled(compoundButton, b) }

        // sharing
        cb_global.setOnCheckedChangeListener { compoundButton, b -> onGlobalShareToggled(compoundButton, b) }

        // video restriction toggles
        sw_video_restriction.setOnCheckedChangeListener { compoundButton, b -> onVideoRestrictionToggled(compoundButton, b) }
        cb_max_no_view.setOnCheckedChangeListener { compoundButton, b -> onMaxViewsToggled(compoundButton, b) }
        cb_max_duration.setOnCheckedChangeListener { compoundButton, b -> onMaxDurationToggled(compoundButton, b) }

        // price watchers
        et_price.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updatePriceSummary()
            }
        })
        // Both price fields recompute the summary on every edit. A half-typed value can therefore
        // raise field errors or, for resold courses, the minimum-price toast from
        // updateResellerPricing.
        et_discount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updatePriceSummary()
            }
        })

        tv_date_expiry.setOnClickListener { onSelectDateClicked() }

        // permission header for restriction: no action
        ll_header_course_restriction.findViewById<TextView>(R.id.tv_section_edit_permission).setOnClickListener { }

        // done action
        b_done.setOnClickListener { onDoneClicked(it) }

        // The shipment switch controls whether tentative delivery is visible. The delivery
        // checkbox only enables or disables the day spinner, and the chosen day count is sent only
        // while it is checked.
        sw_offline_shipment.setOnCheckedChangeListener { button, isChecked -> onOfflineShipmentToggled(button, isChecked) }
        cb_tentative_delivery.setOnCheckedChangeListener { buttonView, isChecked -> onTentativeDeliveryToggled(buttonView, isChecked) }
    }

    private fun onOfflineShipmentToggled(button: CompoundButton, isChecked: Boolean) {
        // Shows the installment warning only when installments are enabled and active and the
        // switch differs from the value saved by saveInitialState. Switching back to the saved
        // value hides it again.
        val installmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled.checkTaxGstValidity()
        val installmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive.checkTaxGstValidity()
        val showInstallmentMsg = installmentEnabled && installmentActive && originalOfflineShipment != isChecked
        findViewById<TextView>(R.id.physical_shipment_installment_error_msg).visibility = showInstallmentMsg.toVisibility()
        cb_tentative_delivery.visibility = isChecked.toVisibility()
        ll_spinner_offline_shipment.visibility = isChecked.toVisibility()
        tv_offline_info.visibility = (!isChecked).toVisibility()
    }

    private fun onTentativeDeliveryToggled(buttonView: CompoundButton, isChecked: Boolean) {
        spinner_offline_shipment.isEnabled = isChecked
    }

    // --------------------
    // Actions
    // --------------------

    private fun onTaxDetailsClicked(view: View) {
        // The tax percent row, slab info and spinner appear only when tax is switched on and the
        // organisation's isInternational is zero.
        findViewById<LinearLayout>(R.id.ll_gst_tax_percent).visibility =
            (sw_tax_details.isChecked && presenter.getOrgDetails()?.isInternational.isZero()).toVisibility()
        tv_GST_Slab_info.visibility =
            (sw_tax_details.isChecked && presenter.getOrgDetails()?.isInternational.isZero()).toVisibility()
        spinner_taxPercent.visibility =
            (sw_tax_details.isChecked && presenter.getOrgDetails()?.isInternational.isZero()).toVisibility()
        // Switching tax on preselects the entry whose value is 18, or position 0 if there is none.
        if (sw_tax_details.isChecked && presenter.getOrgDetails()?.isInternational.isZero()) {
            var taxIndex = 0
            taxValues.forEachIndexed { index, tax ->
                if (tax.value == 18) {
                    taxIndex = index
                }
            }
            spinner_taxPercent.setSelection(taxIndex)
        }
    }

    private fun onCoverClicked(view: View) {
        imageDialog?.show()
    }

    private fun onMaxViewsClicked(view: View) {
        // The duration picker opens only while both video restriction and max duration are on.
        if (sw_video_restriction.isChecked && cb_max_duration.isChecked) {
            showMaxDurationPicker()
        }
    }

    private fun onResellPermissionsClicked(view: View) {
        // Sends the current permission list, course id and name. Results come back to
        // onActivityResult under request code 12323.
        if (sharedPermissions.isNotEmpty()) {
            val intent = Intent(this, CourseResellPermissionsActivity::class.java).apply {
                putParcelableArrayListExtra("PARAM_PERMISSIONS_LIST", sharedPermissions)
                putExtra("PARAM_TYPE", 1)
                putExtra("PARAM_COURSE_ID", courseId)
                putExtra("PARAM_COURSE_NAME", overViewModel?.overViewCourseModel?.details?.name)
            }
            startActivityForResult(intent, 12323)
        }
    }

    private fun onDateTypeClicked(view: View) {
        spinner_type_date.performClick()
    }

    private fun onInternetChargesToggled(buttonView: CompoundButton, isChecked: Boolean) {
        updatePriceSummary()
    }

    private fun onValidityToggled(compoundButton: CompoundButton, checked: Boolean) {
        // Shows installment_error_msg when installments are enabled and active and this radio's
        // state differs from the baseline. It hides the message only when all three radios match
        // the baseline again. onExpiryToggled and onLifetimeToggled follow the same rule.
        val installmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled.checkTaxGstValidity()
        val installmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive.checkTaxGstValidity()
        if (installmentEnabled && installmentActive && originalValidityChecked != checked) {
            findViewById<TextView>(R.id.installment_error_msg).visibility = View.VISIBLE
        } else if (originalValidityChecked == checked &&
            originalExpiryChecked == rb_expiry.isChecked &&
            originalLifetimeChecked == rb_lifetime.isChecked
        ) {
            findViewById<TextView>(R.id.installment_error_msg).visibility = View.GONE
        }
        if (checked) {
            // The three radios are kept exclusive by hand: checking one unchecks the other two.
            // Any radio that was checked re-enters its own listener with checked false and hides
            // its panel, if it has one.
            setDateMode(0)
            rb_expiry.isChecked = false
            rb_lifetime.isChecked = false
            ll_validity.visibility = View.VISIBLE
        } else {
            ll_validity.visibility = View.GONE
        }
    }

    private fun onExpiryToggled(compoundButton: CompoundButton, checked: Boolean) {
        val installmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled.checkTaxGstValidity()
        val installmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive.checkTaxGstValidity()
        if (installmentEnabled && installmentActive && originalExpiryChecked != checked) {
            findViewById<TextView>(R.id.installment_error_msg).visibility = View.VISIBLE
        } else if (originalValidityChecked == rb_validity.isChecked &&
            originalLifetimeChecked == rb_lifetime.isChecked &&
            originalExpiryChecked == checked
        ) {
            findViewById<TextView>(R.id.installment_error_msg).visibility = View.GONE
        }
        if (checked) {
            setDateMode(1)
            rb_validity.isChecked = false
            rb_lifetime.isChecked = false
            ll_expiry.visibility = View.VISIBLE
        } else {
            ll_expiry.visibility = View.GONE
        }
    }

    private fun onLifetimeToggled(compoundButton: CompoundButton, checked: Boolean) {
        // Lifetime has no panel of its own. Unchecking the other two radios below makes their
        // listeners hide their panels.
        val installmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled.checkTaxGstValidity()
        val installmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive.checkTaxGstValidity()
        if (installmentEnabled && installmentActive && originalLifetimeChecked != checked) {
            findViewById<TextView>(R.id.installment_error_msg).visibility = View.VISIBLE
        } else if (originalValidityChecked == rb_validity.isChecked &&
            originalExpiryChecked == rb_expiry.isChecked &&
            originalLifetimeChecked == checked
        ) {
            findViewById<TextView>(R.id.installment_error_msg).visibility = View.GONE
        }
        if (checked) {
            setDateMode(2)
            rb_validity.isChecked = false
            rb_expiry.isChecked = false
        }
    }

    private fun onGlobalShareToggled(compoundButton: CompoundButton, checked: Boolean) {
        // Global sharing and offline shipment exclude each other. Turning sharing on disables the
        // shipment switch and turns it off. Turning sharing off re-enables the switch and clears
        // the minimum price and share fields.
        ll_course_global_value.visibility = checked.toVisibility()
        sw_offline_shipment.isEnabled = !checked
        if (!checked) {
            et_min_course_price.setText("")
            et_share_percent.setText("")
        } else {
            sw_offline_shipment.isChecked = false
        }
    }

    private fun onVideoRestrictionToggled(compoundButton: CompoundButton, checked: Boolean) {
        // Turning restrictions off clears the shown duration and view count. maxDuration keeps its
        // value, but submitCourse sends -1 for both limits while the switch is off.
        if (checked) {
            ll_video_restriction.visibility = View.VISIBLE
        } else {
            ll_video_restriction.visibility = View.GONE
            tv_max_views.text = ""
            et_no_of_views.setText("")
        }
    }

    private fun onMaxViewsToggled(compoundButton: CompoundButton, checked: Boolean) {
        if (checked) {
            et_no_of_views.isEnabled = true
        } else {
            et_no_of_views.apply {
                isEnabled = false
                setText("")
            }
        }
    }

    private fun onMaxDurationToggled(compoundButton: CompoundButton, checked: Boolean) {
        // Only the shown text is cleared. submitCourse sends -1 for maxDuration while this box is
        // unchecked.
        if (!checked) {
            tv_max_views.text = ""
        }
    }

    // --------------------
    // Helper functions
    // --------------------

    fun updatePriceSummary() {
        // An empty or non-positive price, or a discount not below the price, sets
        // effectiveSellingPrice to 0 and clears the summary. That zero later blocks saving in
        // validateCourseDetails.
        if (et_price.text.isEmpty()) {
            effectiveSellingPrice = 0f
            tv_effective_selling_price.text = ""
            tv_title_internet_charges_info.text = getString(R.string.label_internet_charges_info)
            return
        }
        val price = et_price.text.toString().toFloat()
        if (price <= 0f) {
            et_price.setError(
                getString(R.string.course_price_cant_be_zero),
                AppUtils.getBoundedDrawable(R.drawable.ic_error_red, this)
            )
            effectiveSellingPrice = 0f
            tv_effective_selling_price.text = ""
            tv_title_internet_charges_info.text = getString(R.string.label_internet_charges_info)
            return
        }
        val discount = if (et_discount.text.toString().isNotEmpty()) {
            et_discount.text.toString().toFloat()
        } else {
            0f
        }
        val isIncludeTutor = sw_internet_charges.isChecked

        // Price after discount. A price of 1000 with discount 200 gives 800, while a discount of
        // 1000 gives 0 and is rejected.
        val aspp = price - discount
        if (aspp <= 0f) {
            et_discount.setError(
                getString(R.string.discount_must_less_than_original_price),
                AppUtils.getBoundedDrawable(R.drawable.ic_error_red, this)
            )
            effectiveSellingPrice = 0f
            tv_effective_selling_price.text = ""
            tv_title_internet_charges_info.text = getString(R.string.label_internet_charges_info)
            return
        }
        // When the tutor bears internet charges, the buyer pays the discounted price. Otherwise
        // the handling percentage is added: with 800 and handlingFactor 2, that is 800 + 800 * 2 /
        // 100 = 816.
        effectiveSellingPrice = if (isIncludeTutor) {
            aspp
        } else {
            aspp + (aspp * handlingFactor) / 100
        }
        tv_effective_selling_price.text = CurrencyFormatter.getInstance().formatPrice(
            effectiveSellingPrice.toString()
        )

        // Appends the currency symbol and the fee amount to the info label; the example above
        // shows 16.00. The resource text becomes part of the format string.
        tv_title_internet_charges_info.text = String.format(
            getString(R.string.label_internet_charges_info) + " (%s%.2f)",
            presenter.getDataManager().getCurrencySymbol(),
            (aspp * handlingFactor / 100)
        )

        // For resold courses, the creator and reseller split is recomputed from the typed price on
        // every change.
        if (isReselling == 1) {
            updateResellerPricing(price, discount)
        }
    }

    /**
     * Writes into the calendar passed in, which is the same object as this.calendar. The next date
     * picker therefore opens on the last chosen date.
     */
    private fun onExpiryDatePicked(calendar: Calendar, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        calendar.apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, monthOfYear)
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
        }
        tv_date_expiry.text = DateUtils.formatDate(
            this.calendar?.time,
            DateUtils.FORMAT_SERVER_DATE_FOR_EDIT_COURSE
        )
    }

    private fun onMaxDurationPicked(hr: Int, min: Int) {
        // Converts hours and minutes to milliseconds: 1 hour 30 minutes gives (60 + 30) * 60000 =
        // 5,400,000.
        maxDuration = ((hr * 60 + min) * 60000).toLong()
        setMaxDurationText("$hr Hr :$min Min")
    }

    private fun onUploadImageClicked(view: View) {
        imageDialog?.dismiss()
        // The picker opens only when both storage and camera permissions are held. Otherwise the
        // presenter-filtered permissions are requested with code 346.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            openFilePicker()
        } else {
            val permissionRequests = presenter.getPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            requestPermission(346, *permissionRequests)
        }
    }

    private fun onDeleteImageClicked(view: View, tvDelete: TextView) {
        imageDialog?.dismiss()
        // Clears both the local and the remote cover, so the next save uploads nothing and sends
        // an empty imageUrl.
        localImagePath = ""
        imageUrl = ""
        iv_course_cover.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.course_placeholder))
        showMessage(tvDelete.context.getString(R.string.image_removed_successfully))
        val msg = getString(R.string.recommended_image_edit_course_msg)
        showCoverMessage(msg, R.color.color_666666, R.drawable.ic_info, R.color.color_666666)
    }

    private fun onImageDialogCancelClicked(view: View) {
        imageDialog?.dismiss()
    }

    private fun onImageDialogShown(tvDelete: TextView, di: DialogInterface) {
        // Delete is offered only when imageUrl is set. A cover picked locally but not yet saved
        // does not make the option appear.
        if (imageUrl.isEmpty()) {
            tvDelete.visibility = View.GONE
        } else {
            tvDelete.visibility = View.VISIBLE
        }
    }

    private fun onCategoryDialogCancelClicked(view: View) {
        categoryDialog?.dismiss()
    }

    // Done button / validation logic
    private fun onDoneClicked(view: View) {
        // Logs the edit attempt before validation runs, so the event is recorded even when
        // validation then rejects the form.
        val eventData = HashMap<String, Any>()
        courseId?.let { eventData["course_id"] = it }
        eventData["course_name"] = overViewModel?.overViewCourseModel?.getDetails()?.name.toString()
        eventData["has_coupon"] = overViewModel?.overViewCourseModel?.getMetadata()?.getHasCoupon().checkTaxGstValidity()
        eventData["screen_name"] = "course"
        AnalyticsEvents.trackEvent("course_edit_done", eventData, this)

        validateCourseDetails()
    }

    private fun validateCourseDetails() {
        val name = et_course_name.text.toString()
        val description = et_course_description.text.toString()
        // A name needs at least 4 characters and a description at least 2.
        if (name.length <= 3) {
            showToast(getString(R.string.name_cant_less_than_4_char))
            return
        }
        if (description.length <= 1) {
            showToast(getString(R.string.desc_cant_empty))
            return
        }
        // Only a missing or empty adapter list is rejected here. Helper rows with id -1 are caught
        // later, in submitCourse.
        if (categoryAdapter?.getCategories() == null || categoryAdapter?.getCategories()?.isEmpty() == true) {
            showToast(getString(R.string.please_select_atleast_one_category))
            return
        }
        // effectiveSellingPrice is 0 after any invalid price edit. This check therefore catches a
        // zero price, a discount at or above the price and an empty field.
        if (effectiveSellingPrice <= 0f || et_price.text.toString().isEmpty()) {
            effectiveSellingPrice = 0f
            tv_effective_selling_price.text = ""
            showToast(getString(R.string.please_input_correct_price))
            return
        }
        // With no duration radio chosen, the method returns without a message. Lifetime, mode 2,
        // needs no further check.
        when (dateMode) {
            -1 -> {
                // no date option chosen
                return
            }
            0 -> {
                // Empty text and values of zero or below are reported with separate messages.
                if (et_value.text.toString().isEmpty() || et_value.text.toString().toInt() <= 0) {
                    if (et_value.text.isEmpty()) {
                        showToast(getString(R.string.please_input_date_value))
                        return
                    }
                    showToast(getString(R.string.please_select_correct_date))
                    return
                }
            }
            1 -> {
                if (tv_date_expiry.text.isEmpty()) {
                    showToast(getString(R.string.please_select_expiry_date))
                    return
                }
            }
            else -> {
                // no validation
            }
        }
        validateBeforeSubmit()
    }

    fun validateBeforeSubmit() {
        // Recomputes the summary first, so that resellerPriceValid reflects the current price for
        // resold courses.
        updatePriceSummary()
        if (resellerPriceValid) {
            // Only owners who share globally must give a minimum price and a share percent.
            if (isOwn == 1 && cb_global.isChecked) {
                if (et_min_course_price.text.toString().isEmpty()) {
                    showToast(getString(R.string.min_course_price_cant_empty))
                    return
                }
                val minCoursePrice = et_min_course_price.text.toString().toInt()
                if (et_share_percent.text.toString().isEmpty()) {
                    showToast(getString(R.string.min_course_share_cant_empty))
                    return
                }
                val sharePercent = et_share_percent.text.toString().toInt()
                var priceCanSell = 0
                // priceCanSell takes the status of the permission labelled price, ignoring letter
                // case. It stays 0 when there is no such permission.
                for (permission in sharedPermissions) {
                    if (permission.label?.lowercase(Locale.getDefault()) == "price") {
                        priceCanSell = permission.status
                        break
                    }
                }
                // The share must be from 1 to 100 and the minimum price must be positive. A
                // nonzero price permission status lets the minimum exceed the effective selling
                // price. With status 0, a minimum of 900 against an effective price of 816 is
                // rejected.
                if (sharePercent !in 1..100) {
                    showToast(getString(R.string.share_percent_should_be_bw_1_to_100))
                    return
                } else if (minCoursePrice <= 0) {
                    showToast(getString(R.string.min_course_price_cant_zero))
                    return
                } else if (priceCanSell != 0) {
                    validateVideoRestrictions()
                } else if (minCoursePrice > effectiveSellingPrice) {
                    showToast(getString(R.string.min_course_price_cant_greater_than_original_effective_price))
                    return
                } else {
                    validateVideoRestrictions()
                }
            } else {
                validateVideoRestrictions()
            }
        } else if (isReselling == 1) {
            // For resold courses, an invalid price only moves focus to the price field.
            // updateResellerPricing shows the minimum-price toast when it sets the flag to false.
            et_price.requestFocus()
        }
    }

    private fun validateVideoRestrictions() {
        if (sw_video_restriction.isChecked) {
            // Counts the chosen limits. Each checked limit must hold a value, and at least one
            // limit must be checked while restrictions are on.
            var selectedOption = 0
            if (cb_max_no_view.isChecked) {
                selectedOption++
                if (et_no_of_views.text.isEmpty()) {
                    showToast(getString(R.string.max_no_of_view_cant_empty))
                    return
                }
                if (et_no_of_views.text.toString().toInt() <= 0) {
                    showToast(getString(R.string.max_no_of_view_cant_zero))
                    return
                }
            }
            if (cb_max_duration.isChecked) {
                selectedOption++
                if (maxDuration == -1L) {
                    showToast(getString(R.string.max_duration_cant_empty))
                    return
                }
            }
            if (selectedOption == 0) {
                showToast(getString(R.string.please_input_atleast_one_restriction))
                return
            }
            submitCourse()
        } else {
            submitCourse()
        }
    }

    // Installment
    fun showInstallmentWarning(params: JsonObject) {
        // The payload is sent only if the user confirms. imageUrl is added at that point, because
        // submitCourse does not add it before calling this method.
        CommonMessageDialog(
            this,
            3,
            R.drawable.ic_close_cross_red_circle,
            getString(R.string.instalments_will_be_removed),
            getString(R.string.due_to_change_installments_will_be_removed),
            getString(R.string.yes_save_changes),
            {
                params.addProperty("imageUrl", imageUrl)
                presenter.updateCourse(params, courseId, null)
            },
            false
        ).show()
    }

    /**
     * Called only from the three duration radio listeners.
     */
    private fun setDateMode(mode: Int) { dateMode = mode }

    private fun setMaxDurationText(text: String) {
        // A picked duration is kept only while both switches are on. Otherwise maxDuration falls
        // back to -1 and the label is left unchanged.
        if (sw_video_restriction.isChecked && cb_max_duration.isChecked) {
            tv_max_views.text = text
        } else {
            maxDuration = -1L
        }
    }

    // --------------------
    // State caching
    // --------------------

    fun saveInitialState() {
        // Records the loaded duration and shipment settings. submitCourse compares all seven
        // against the form to decide on the installment warning, while the toggle listeners
        // compare only the radios and the shipment switch.
        originalDateValue = et_value.text.toString()
        originalDateType = tv_select_date_type.text.toString()
        originalExpiryDate = tv_date_expiry.text.toString()
        originalValidityChecked = rb_validity.isChecked
        originalExpiryChecked = rb_expiry.isChecked
        originalLifetimeChecked = rb_lifetime.isChecked
        originalOfflineShipment = sw_offline_shipment.isChecked
    }

    // --------------------
    // Dialogs and submission
    // --------------------

    private fun createImageOptionsDialog() {
        // Built once in setupCategories and reused for every cover tap. Upload, delete and cancel
        // each dismiss it first.
        imageDialog = BottomSheetDialog(this)
        val inflatedView = layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)
        val tvUpload = inflatedView.findViewById<TextView>(R.id.tv_option_1)
        val tvDelete = inflatedView.findViewById<TextView>(R.id.tv_option_2)
        val tvCancel = inflatedView.findViewById<TextView>(R.id.tv_cancel)

        tvUpload.text = getText(R.string.label_upload_image)
        tvUpload.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upload_gray, 0, 0, 0)
        tvUpload.visibility = View.VISIBLE
        tvUpload.setOnClickListener { onUploadImageClicked(it) }

        tvDelete.text = getText(R.string.label_delete_image)
        tvDelete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0)
        tvDelete.visibility = View.VISIBLE
        tvDelete.setOnClickListener { onDeleteImageClicked(it, tvDelete) }

        tvCancel.setOnClickListener { onImageDialogCancelClicked(it) }

        // Whether delete is shown is decided each time the sheet opens, from the current imageUrl.
        imageDialog?.setOnShowListener { di -> onImageDialogShown(tvDelete, di) }

        imageDialog?.setContentView(inflatedView)
    }

    private fun showCategoryBottomSheet(list: ArrayList<CategoryResponse>, adapterPosition: Int) {
        // A new sheet is built on each category tap and replaces categoryDialog. The dismiss calls
        // in the adapter listener therefore target the latest sheet.
        categoryDialog = BottomSheetDialog(this)
        val inflatedView = layoutInflater.inflate(R.layout.layout_categories_bottom_sheet_list, null)
        val recyclerView = inflatedView.findViewById<RecyclerView>(co.valmera.eca.R.id.rv_categories)
        val tvCancel = inflatedView.findViewById<ImageView>(R.id.close)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val categoryListAdapter = SelectSingleItemAdapterNew(
            this, list, false,
            object : SelectSingleItemAdapterNew.ItemSelectListener {
                // Looks up the chosen id among selectedCategories and replaces the tapped row with
                // the match. An empty or null id changes nothing.
                override fun onItemSelected(id: String?) {
                    categoryDialog?.dismiss()
                    for (category: CategoryResponse in selectedCategories) {
                        if (!id.isNullOrEmpty() && category.id == id.toInt()) {
                            categoryAdapter?.replaceCategory(adapterPosition, category)
                        }
                    }
                }
            })
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = categoryListAdapter
        tvCancel.setOnClickListener { onCategoryDialogCancelClicked(it) }
        categoryDialog?.setContentView(inflatedView)
        categoryDialog?.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            FilePickerConst.REQUEST_CODE_PHOTO -> {
                // Handles the photo picker. Only the path of the last returned Uri is kept; the
                // preview loads from that path, and the aspect check reads the image size from the
                // file.
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringArrayListExtra(
                        FilePickerConst.KEY_SELECTED_MEDIA) != null) {
                    val result = data.getParcelableArrayListExtra<Uri>(FilePickerConst.KEY_SELECTED_MEDIA)
                    if (result == null || result.isEmpty()) {
                        return
                    }
                    for (r in result) {
                        localImagePath = FileUtils.getPath(this, r.toString()) ?: ""
                    }

                    ImageLoader.loadImage(iv_course_cover, localImagePath)

                    // inJustDecodeBounds makes decodeFile fill outWidth and outHeight without
                    // allocating pixels.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(File(localImagePath).absolutePath, options)

                    val height = options.outHeight
                    val width = options.outWidth
                    val aspect = width.toFloat() / height.toFloat()

                    showCoverAspectFeedback(aspect)
                }
            }

            12323 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val permissionList: ArrayList<ResellPermissionModel>? =
                        data.getParcelableArrayListExtra("PARAM_PERMISSIONS_LIST")

                    // A missing or empty returned list keeps the current permissions.
                    if (!permissionList.isNullOrEmpty()) {
                        sharedPermissions.run {
                            clear()
                            addAll(data.getParcelableArrayListExtra<ResellPermissionModel>("PARAM_PERMISSIONS_LIST") ?: arrayListOf())
                        }
                    }
                }
            }

            1235 -> {
                // Subcategory results update an adapter row only when both PARAM_CAT_ID and
                // PARAM_POS are present, since getIntExtra yields -1 when either is absent.
                if (resultCode == Activity.RESULT_OK && data != null && data.getParcelableArrayListExtra<NameId>("param_selected_items") != null) {
                    val selectedSubCategory = data.getParcelableArrayListExtra<NameId>("param_selected_items")
                    val categoryId = data.getIntExtra("PARAM_CAT_ID", -1)
                    val position = data.getIntExtra("PARAM_POS", -1)
                    if (categoryId != -1 && position != -1) {
                        categoryAdapter?.updateSubCategories(position, selectedSubCategory as ArrayList<NameId>)
                    }
                }
            }
        }
    }

    fun uploadCoverImage(file: File, params: JsonObject) {
        // On upload success, the uploaded URL is added as imageUrl and the update is sent.
        // Progress is ignored. Failure is posted through handler to hide loading and show a
        // message.
        val uploadTask = UploadFileTask(file, presenter.getDataManager())
        uploadTask.setListener(object : UploadListener {
            override fun onProgress(progress: Long) {
            }

            override fun onUploadSuccess(attachment: Attachment) {
                hideLoading()
                params.addProperty("imageUrl", attachment.url)
                presenter.updateCourse(params, courseId, null)
            }

            override fun onUploadFailure(exception: Exception) {
                handler?.post { onUploadFailed(this@EditCourseActivity) }
            }
        })
        uploadTask.execute()
    }

    private fun onUploadFailed(activity: EditCourseActivity) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.error_uploading_picture))
    }

    fun validateImageAndUpload(localPath: String, params: JsonObject) {
        val file = File(localPath)
        // Files rejected by FileUtils.isFileSizeValid stop the save with a message. Otherwise
        // loading stays visible until an upload callback hides it.
        if (!FileUtils.isFileSizeValid(file)) {
            showMessage(getString(R.string.profile_pic_should_be_1_10mb))
        } else {
            showLoading()
            uploadCoverImage(file, params)
        }
    }

    /**
     * Builds the update payload. Top-level flags and fields sit in params. categoryMap maps category id
     * to subcategory ids. sharedPermissions holds minPrice, priceShare and each permission key
     * mapped to its status. videoRestrictions holds updateExistingVideo, maxCount and maxDuration.
     */
    fun submitCourse() {
        // Four JSON objects are filled. params is the payload, and the other three are nested into
        // it only after every category passes.
        val params = JsonObject()
        val shareParams = JsonObject()
        val videoRestrictionParams = JsonObject()
        val categoryIdParams = JsonObject()

        params.addProperty("courseId", courseId)

        // Web + global + video restriction
        params.addProperty("isWebVideoAllowed", if (sw_enable_web.isChecked) 1 else 0)
        params.addProperty("isShareable", if (cb_global.isChecked) 1 else 0)
        params.addProperty("isVideoRestricted", if (sw_video_restriction.isChecked) 1 else 0)

        // When tax is disabled for the course, both tax flags are sent as 0 whatever the switch
        // shows.
        if (enableTax.isZero()) {
            params.addProperty("isTaxEnabled", 0)
            params.addProperty("taxGSTEnabled", 0)
        } else {
            params.addProperty("isTaxEnabled", if (sw_tax_details.isChecked) 1 else 0)
            params.addProperty("taxGSTEnabled", if (sw_tax_details.isChecked) 1 else 0)
        }

        // When the handling fee is disabled, ifFeeHandledByTutor is sent as 1 whatever the switch
        // shows.
        if (enableHandlingFee.isZero()) {
            params.addProperty("ifFeeHandledByTutor", 1)
        } else {
            params.addProperty("ifFeeHandledByTutor", if (sw_internet_charges.isChecked) 1 else 0)
        }

        // taxGSTValue is sent only for a real selection, with tax switched on and isInternational
        // zero.
        if (selectedTax.value != -1 && sw_tax_details.isChecked && presenter.getOrgDetails()?.isInternational.isZero()) {
            params.addProperty("taxGSTValue", selectedTax.value)
        }

        // base fields
        params.addProperty("name", et_course_name.text.toString().trim())
        params.addProperty("description", et_course_description.text.toString().trim())
        params.addProperty("isSamplingEnabled", if (sw_enable_sampling.isChecked) 1 else 0)
        params.addProperty("isDocDownloadable", if (sw_enable_pdf_download.isChecked) 1 else 0)
        params.addProperty("isPhysicalDeliveryEnabled", sw_offline_shipment.isChecked.toIntFlag())
        params.addProperty("tentativeDeliveryDays", if (cb_tentative_delivery.isChecked) selectedTentativeDays.getId() else 0)

        // date validation & mapping
        when (dateMode) {
            // dateMode selects one of three payload shapes, and the fields of the unused shapes
            // are zeroed or emptied. Any other mode, or an invalid validity value, returns without
            // sending.
            0 -> {
                if (!(et_value.text.toString().isNotEmpty() && et_value.text.toString().toInt() > 0)) {
                    return
                } else {
                    params.addProperty("dateValue", et_value.text.toString().toInt())
                    // dateType comes from the spinner's selected NameId, so it is 3, 2 or 1.
                    params.addProperty("dateType", (spinner_type_date.selectedItem as NameId).getId())
                    params.addProperty("isExpiryFixed", 0)
                    params.addProperty("fixedExpiryDate", "")
                    params.addProperty("lifetime", 0)
                }
            }
            1 -> {
                params.addProperty("isExpiryFixed", 1)
                // The reverse of the conversion in onOverviewFetched: the displayed date goes back
                // to MM-dd-yyyy.
                params.addProperty(
                    "fixedExpiryDate",
                    DateUtils.convert(
                        tv_date_expiry.text.toString(),
                        DateUtils.FORMAT_SERVER_DATE_FOR_EDIT_COURSE,
                        "MM-dd-yyyy"
                    )
                )
                params.addProperty("dateValue", 0)
                params.addProperty("dateType", 0)
                params.addProperty("lifetime", 0)
            }
            2 -> {
                params.addProperty("lifetime", 1)
                params.addProperty("dateValue", 0)
                params.addProperty("dateType", 0)
                params.addProperty("isExpiryFixed", 0)
                params.addProperty("fixedExpiryDate", "")
            }
            else -> return
        }

        // Price and discount are reparsed from text rather than taken from effectiveSellingPrice,
        // so the server receives the raw price and discount.
        val coursePrice = et_price.text.toString().toFloat()
        val discount = if (et_discount.text.toString().isNotEmpty()) et_discount.text.toString().toFloat() else 0f
        if (et_price.text.toString().isNotEmpty()) {
            params.addProperty("price", coursePrice)
            params.addProperty("discount", discount)
            // isResellerUpdated is sent as 1 on every save of a resold course.
            if (overViewModel?.overViewCourseModel?.metadata?.isReselling == 1) {
                params.addProperty("isResellerUpdated", 1)
            }
            videoRestrictionParams.addProperty("updateExistingVideo", if (cb_update_existing.isChecked) 1 else 0)
            // Each limit becomes -1 when its box or the restriction switch is off. An empty view
            // count also becomes -1.
            val maxCount = if (cb_max_no_view.isChecked && sw_video_restriction.isChecked) {
                if (et_no_of_views.text.toString().isNotEmpty()) et_no_of_views.text.toString().toInt() else -1
            } else -1
            videoRestrictionParams.addProperty("maxCount", maxCount)
            videoRestrictionParams.addProperty("maxDuration", if (cb_max_duration.isChecked && sw_video_restriction.isChecked) maxDuration else -1L)

            // Courses that are not shared send 0 for both minPrice and priceShare.
            val minPrice = if (cb_global.isChecked) {
                if (et_min_course_price.text.toString().isNotEmpty()) et_min_course_price.text.toString().toInt() else 0
            } else 0
            shareParams.addProperty("minPrice", minPrice)
            val priceShare = if (cb_global.isChecked) {
                if (et_share_percent.text.toString().isNotEmpty()) et_share_percent.text.toString().toInt() else 0
            } else 0
            shareParams.addProperty("priceShare", priceShare)

            // Each permission becomes a key-to-status pair alongside minPrice and priceShare.
            for (permission: ResellPermissionModel in sharedPermissions) {
                shareParams.addProperty(permission.key, permission.status)
            }

            val categories = categoryAdapter?.getCategories()
            if (!categories.isNullOrEmpty()) {
                // categoryMap maps each category's itemId to its subcategory ids; itemId 12 with
                // subcategories 3 and 4 gives "12": [3, 4]. Rows without a subCat list are left
                // out. A row whose itemId parses to -1 stops the save with its 1-based position.
                for ((index, category) in categories.withIndex()) {
                    if (Integer.parseInt(category.itemId) != -1) {
                        val subCats = category.subCat ?: continue
                        // This local params is the per-category JSON array. The outer payload of
                        // the same name is not touched inside the loop.
                        val params = Gson()
                            .toJsonTree(
                                subCats.map(NameId::getId),
                                object : TypeToken<ArrayList<Int>>() {}.type
                            )
                            .asJsonArray
                        categoryIdParams.add(category.itemId, params)
                    } else {
                        showToast(getString(R.string.please_select_category_count, index + 1))
                        return
                    }
                }
                params.add("categoryMap", categoryIdParams)
                params.add("sharedPermissions", shareParams)
                params.add("videoRestrictions", videoRestrictionParams)

                // A newly picked cover goes through validateImageAndUpload, which sends the
                // payload after the upload without the installment check below.
                if (localImagePath.isNotEmpty()) {
                    validateImageAndUpload(localImagePath, params)
                } else {
                    val installmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled.checkTaxGstValidity()
                    val installmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive.checkTaxGstValidity()

                    // The warning is triggered when installments are enabled and active and
                    // anything differs from the saveInitialState baseline. That covers the
                    // duration radios, value, type label, expiry text and shipment switch;
                    // changing a 6-month validity to 12, for example, triggers it.
                    if (installmentEnabled && installmentActive &&
                        (
                            originalValidityChecked != rb_validity.isChecked ||
                                originalExpiryChecked != rb_expiry.isChecked ||
                                originalLifetimeChecked != rb_lifetime.isChecked ||
                                originalDateValue != et_value.text.toString() ||
                                originalDateType != tv_select_date_type.text.toString() ||
                                originalExpiryDate != tv_date_expiry.text.toString() ||
                                originalOfflineShipment != sw_offline_shipment.isChecked
                            )
                    ) {
                        showInstallmentWarning(params)
                    } else {
                        params.addProperty("imageUrl", imageUrl)
                        if (::presenter.isInitialized) {
                            presenter.updateCourse(params, courseId, null)
                        }
                    }
                }
            } else {
                showToast(getString(R.string.atleast_one_category_required))
                return
            }
        } else {
            showToast(getString(R.string.price_cant_empty))
        }
    }

    fun showCoverAspectFeedback(aspect: Float) {
        val roundedAspect = "%.2f".format(aspect)

        // The aspect is compared as a two-decimal string. 1200x900 gives 1.33 and passes, while
        // 1920x1080 gives 1.78 and gets the warning.
        if (roundedAspect == "1.33") {
            // Good aspect → green tick
            val msg = getString(R.string.image_fits_perfectly_course_msg)
            showCoverMessage(msg, R.color.green_text, R.drawable.ic_check_circle, R.color.green_approved)
        } else {
            // Bad aspect → yellow warning
            val msg = getString(R.string.image_not_good_course_msg)
            showCoverMessage(msg, R.color.yellow_warning_text, R.drawable.ic_alert_dialog, R.color.yellow_warning)
        }
    }

    fun showCoverMessage(msg: String, textColorRes: Int, iconRes: Int, iconTintRes: Int) {
        tv_course_info.text = msg
        tv_course_info.setTextColor(ContextCompat.getColor(this, textColorRes))
        iv_course_info.setImageResource(iconRes)
        // MULTIPLY tints the icon with the given color.
        iv_course_info.setColorFilter(ContextCompat.getColor(this, iconTintRes), PorterDuff.Mode.MULTIPLY)
    }

    fun loadCourseData() {
        presenter.fetchInitialData()
    }

    fun onSelectDateClicked() {
        // Opens on the date held in calendar, which is today on first use, with now as the minimum
        // date.
        val expiryDateDialog = DatePickerDialogFragment()
        calendar?.let {
            expiryDateDialog.setDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH))
            expiryDateDialog.setMinDate(Calendar.getInstance().timeInMillis)
            expiryDateDialog.setOnDateSetListener { year, monthOfYear, dayOfMonth ->
                onExpiryDatePicked(it, year, monthOfYear, dayOfMonth)
            }
        }
        expiryDateDialog.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    fun showMaxDurationPicker() {
        // The chosen hour and minute are treated as a duration and go to onMaxDurationPicked. The
        // picker shows only while calendar is set, which onCreate always does.
        val timePickerDialog = TimePickerDialogFragment()
        calendar?.let {
            timePickerDialog.setTime(0, 1, true)
            timePickerDialog.setOnTimeSetListener { hour, minute -> onMaxDurationPicked(hour, minute) }
            timePickerDialog.show(supportFragmentManager, TimePickerDialogFragment.TAG)
        }
    }

    fun openFilePicker() {
        // Allows one photo with the camera disabled. The result arrives in onActivityResult under
        // FilePickerConst.REQUEST_CODE_PHOTO.
        FilePickerBuilder.instance
            .setMaxCount(1)
            .setActivityTheme(R.style.FilePickerTheme)
            .enableCameraSupport(false)
            .sortDocumentsBy(SortingTypes.NAME)
            .pickPhoto(this)
    }

    /**
     * Splits the discounted price of a resold course. The creator gets the larger of minPrice and
     * sharePercent of the final price, and the reseller gets the rest, shown as 0 if negative. For
     * example, 1000 - 200 = 800, and share 0.3 gives 240 against minPrice 200, so the creator gets
     * 240 and the reseller 560.
     */
    fun updateResellerPricing(coursePrice: Float, discount: Float) {
        val resellerMinimumPrice = overViewModel?.overViewCourseModel?.priceDetails?.resalePricing?.resellerMinimumPrice?.toFloat() ?: 0.0f
        var tutorEarning: Float = overViewModel?.overViewCourseModel?.priceDetails?.resalePricing?.minPrice?.toFloat() ?: 0.0f
        val finalPrice = coursePrice - discount
        if (finalPrice * sharePercent > tutorEarning) {
            tutorEarning = finalPrice * sharePercent
        }
        tv_content_creator_share.text = String.format(
            ("%s /-"),
            CurrencyFormatter.getInstance().formatPrice(
                tutorEarning.toString()
            )
        )
        val yourEarnings = finalPrice - tutorEarning
        if (yourEarnings < 0) {
            tv_your_share.text = String.format(
                ("%s /-"),
                CurrencyFormatter.getInstance().formatPrice(
                    "0"
                )
            )
        } else {
            tv_your_share.text = String.format(
                ("%s /-"),
                CurrencyFormatter.getInstance().formatPrice(
                    yourEarnings.toString()
                )
            )
        }

        //Minimum Price Check
        if (finalPrice >= resellerMinimumPrice) {
            resellerPriceValid = true
        } else {
            showToast(getString(R.string.reseller_selling_price_should_be_greater_than) + " " +
                CurrencyFormatter.getInstance().formatPrice(resellerMinimumPrice.toString()) + "/-")
            // A final price below resellerMinimumPrice shows a toast on every call and blocks
            // validateBeforeSubmit until the price rises again.
            resellerPriceValid = false
        }
    }

    fun applyFieldEditability(data: MetaData?) {
        // Owners keep every field editable. For other users a field is disabled only when its flag
        // is exactly 0, so missing metadata leaves it editable.
        if (isOwn != 1) {
            et_course_name.isEnabled = !((data?.isNameEditable == 0))
            et_course_description.isEnabled = !((data?.isDescriptionEditable == 0))
            iv_edit_course_cover.visibility = if (data?.isImageEditable == 0) View.GONE else View.VISIBLE
            et_price.isEnabled = !((data?.isPriceEditable == 0))
            et_discount.isEnabled = !((data?.isPriceEditable == 0))
        }
    }

    fun attachPresenter() {
        // Injection must come first, because onAttach and every later call use the presenter.
        getActivityComponent()?.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Read by onOverviewFetched to select the matching tax entry.
     */
    fun getTaxGstValue(): Int? {
        return taxGstValue
    }
}
