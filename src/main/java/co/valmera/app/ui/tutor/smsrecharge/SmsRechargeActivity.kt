/*
 * Lets a user buy SMS units or live-stream credits, depending on the boolean "live" extra read in
 * onCreate. onCreate injects and attaches the presenter, then either opens the help-and-support
 * deeplink and finishes, or asks the presenter for SMS or live details. The presenter answers
 * through showSmsDetails or showLiveStreamDetails, which store the data and fill the screen. The
 * quick-add and clear buttons edit the units field and redraw the totals, and Pay computes an
 * amount and launches CommonOnlinePayActivity for a result. onActivityResult hands the returned
 * payment id, amount and id to the presenter, whose success callbacks set RESULT_OK and finish.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.DeeplinkHelper
import kotlinx.android.synthetic.main.activity_sms_recharge.*
import java.util.Locale
import javax.inject.Inject

class SmsRechargeActivity : BaseActivity(), SmsRechargeView {

    companion object {
        /**
         * Shared by startPayment and onActivityResult, so only the payment screen's result leads
         * to a recharge call.
         */
        const val REQUEST_CODE_PAYMENT = 6009
    }

    @Inject
    lateinit var presenter: SmsRechargePresenter<SmsRechargeView>

    /**
     * Both stay null until the presenter calls the matching show method; the handlers and totals
     * dereference them with !!, so they assume those details have arrived.
     */
    private var smsDetails: SmsDetailsModel.SmsDetailsData? = null
    private var liveStreamData: LiveStreamResponseModel? = null

    /**
     * Set once in onCreate from the "live" extra; it selects which data field, formulas and
     * presenter calls every handler uses.
     */
    private var isLive = false

    /**
     * An empty field reads as 0; otherwise the text is parsed with toLong, so it must hold a plain
     * integer.
     */
    val enteredUnits: Long
        get() =
            if (TextUtils.isEmpty(tv_sms_units.text)) 0
            else tv_sms_units.text.toString().toLong()

    /**
     * Home-as-up is enabled here, and the resulting home item is handled in onOptionsItemSelected.
     */
    fun setupToolbar(isLive: Boolean) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            if (isLive) {
                title = getString(R.string.recharge_live)
            } else {
                title = getString(R.string.sms_recharge_header)
            }
        }
    }

    fun setupClickListeners() {
        // The title depends on isLive, so onCreate must read the extra before calling this method.
        setupToolbar(isLive)

        tv_min_sms.setOnClickListener { onMinSmsClicked(it) }
        tv_min_sms_2x.setOnClickListener { onMinSms2xClicked(it) }
        tv_min_sms_5x.setOnClickListener { onMinSms5xClicked(it) }
        tv_clear.setOnClickListener { onClearClicked(it) }
        btn_pay.setOnClickListener { onPayClicked(it) }
    }

    /**
     * Each quick-add adds to the current units rather than replacing them, e.g. 100 entered plus a
     * minimum of 50 gives 150, then redraws the totals for the active mode.
     */
    private fun onMinSmsClicked(view: View) {
        if (isLiveMode()) {
            tv_sms_units.text = (enteredUnits + liveStreamData?.data?.minimumLive!!).toString()
            updateLiveTotals()
        } else {
            tv_sms_units.text = (enteredUnits + smsDetails!!.minimumSMS).toString()
            updateSmsTotals()
        }
    }

    private fun onMinSms2xClicked(view: View) {
        if (isLiveMode()) {
            tv_sms_units.text = (enteredUnits + (liveStreamData?.data?.minimumLive!! * 2)).toString()
            updateLiveTotals()
        } else {
            tv_sms_units.text = (enteredUnits + (smsDetails!!.minimumSMS * 2)).toString()
            updateSmsTotals()
        }
    }

    /**
     * Live mode adds four times minimumLive and SMS mode five times minimumSMS, each matching the
     * label set in the corresponding show method.
     */
    private fun onMinSms5xClicked(view: View) {
        if (isLiveMode()) {
            tv_sms_units.text = (enteredUnits + (liveStreamData?.data?.minimumLive!! * 4)).toString()
            updateLiveTotals()
        } else {
            tv_sms_units.text = (enteredUnits + (smsDetails!!.minimumSMS * 5)).toString()
            updateSmsTotals()
        }
    }

    private fun onClearClicked(view: View) {
        // A null text makes enteredUnits read 0, so the totals redraw as zero and the clear label
        // switches to the secondary colour.
        tv_sms_units.text = null
        if (isLiveMode()) {
            updateLiveTotals()
        } else {
            updateSmsTotals()
        }
    }

    private fun onPayClicked(view: View) {
        if (enteredUnits == 0L) {
            showError(R.string.select_non_zero_value)
        } else if (isLiveMode()) {
            // The live minimum is the negative credits (0 when absent) plus minimumLive, e.g. 3 +
            // 5 means at least 8 units must be entered.
            val minLiveCredits = (liveStreamData?.data?.negativeCredits?.toLong() ?: 0L) + liveStreamData?.data?.minimumLive!!
            Log.d("mincredits", minLiveCredits.toString())
            if (enteredUnits < minLiveCredits) {
                showMessage(getString(R.string.minimun_recharge_should_be_of, minLiveCredits))
            } else {
                // Worked example: 10 units at perLiveCost 2.5 gives 25.0, tax 18 adds 4.5, and
                // (25.0 + 4.5) * 100 sends 2950 as a Long.
                val CpnTotal = enteredUnits.toFloat() * liveStreamData?.data?.perLiveCost!!
                val roundedTotal = roundToTwoDecimals(CpnTotal)
                val grandTotal = roundToTwoDecimals((liveStreamData?.data?.tax!! * roundedTotal) / 100)
                startPayment(((roundedTotal + grandTotal) * 100).toLong(), enteredUnits, "Live Recharge")
            }
        } else {
            // perSmsCost is already in paise, so no ×100 is applied: 150 units at 3 gives 450, tax
            // 18 adds 81, and 531 is sent, with any fraction cut off by toLong.
            val CpnTotal = enteredUnits * smsDetails!!.perSmsCost
            val grandTotal = roundToTwoDecimals(smsDetails?.tax!! * CpnTotal / 100)
            startPayment((CpnTotal + grandTotal).toLong(), enteredUnits, "SMS Recharge")
        }
    }

    /**
     * Stores the details and resets every amount field and the units field before recomputing, so
     * a repeated call starts again from zero; the GST row is shown only for a positive tax.
     */
    override fun showSmsDetails(smsDetailsData: SmsDetailsModel.SmsDetailsData?) {
        this@SmsRechargeActivity.smsDetails = smsDetailsData

        tv_sms_left_text.text = getString(R.string.sms_left)
        tv_sms_left.text = smsDetailsData!!.smsLeft.toString()
        tv_min_sms.text = String.format("+ %d", smsDetailsData.minimumSMS)
        tv_min_sms_2x.text = String.format("+ %d", smsDetailsData.minimumSMS * 2)
        tv_min_sms_5x.text = String.format("+ %d", smsDetailsData.minimumSMS * 5)
        tv_note.text = smsDetailsData.text
        tv_total_sms.text = "0"
        tv_price.text = "0"
        tv_subtotal_sms.text = "0"
        tv_gst_sms.text = "0"
        tv_sms_units.text = null
        btn_pay.text = getString(R.string.recharge)
        totalText.text = getString(R.string.total_sms)
        if (smsDetailsData.tax!! > 0) {
            llGst.visibility = View.VISIBLE
            gstText.text = getString(R.string.gst_percent, smsDetailsData.tax)
        } else {
            llGst.visibility = View.GONE
        }
        updateSmsTotals()
    }

    /**
     * Same reset as showSmsDetails with live labels; the GST row's visibility changes only when
     * tax is non-null.
     */
    override fun showLiveStreamDetails(liveStreamData: LiveStreamResponseModel) {
        this@SmsRechargeActivity.liveStreamData = liveStreamData

        tv_sms_left_text.text = getString(R.string.duration_left)
        tv_sms_left.text = liveStreamData.data?.durationLeft
        tv_min_sms.text = String.format("+ %d", liveStreamData.data?.minimumLive)
        tv_min_sms_2x.text = String.format("+ %d", liveStreamData.data?.minimumLive!! * 2)
        tv_min_sms_5x.text = String.format("+ %d", liveStreamData.data?.minimumLive!! * 4)
        tv_note.text = liveStreamData.data?.text
        tv_total_sms.text = "0"
        tv_price.text = "0"
        tv_subtotal_sms.text = "0"
        tv_gst_sms.text = "0"
        tv_sms_units.text = null
        btn_pay.text = getString(R.string.recharge)
        totalText.text = getString(R.string.total_duration_in_hrs)
        liveStreamData.data?.tax?.toFloat()?.let {
            llGst.visibility = ViewUtils.toVisibility(it > 0)
            if (it > 0)
                gstText.text = getString(R.string.gst_percent, it)
        }
        updateLiveTotals()
    }

    override fun onSmsRechargeSuccess() {
        showToast(getString(R.string.sms_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onLiveRechargeSuccess() {
        showToast(getString(R.string.live_stream_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * The subtotal is paise converted to currency, GST is the tax percent of it rounded to two
     * places, and the button shows the settings' currency symbol with their sum, e.g. 4.5 + 0.81.
     */
    fun updateSmsTotals() {
        tv_total_sms.text = "${enteredUnits}"
        // perSmsCost is in paise: 150 units at perSmsCost 3 gives 450 / 100 = 4.5.
        val subtotalPrice = enteredUnits * smsDetails!!.perSmsCost / 100f
        val gstPrice = roundToTwoDecimals(smsDetails?.tax!! * subtotalPrice / 100.toFloat())
        tv_subtotal_sms.text = CurrencyFormatter.getInstance().formatPrice(("${subtotalPrice}"))
        tv_gst_sms.text = CurrencyFormatter.getInstance().formatPrice(("${gstPrice}"))
        tv_price.text = CurrencyFormatter.getInstance().formatPrice(("${subtotalPrice + gstPrice}"))
        btn_pay.text = getString(
            R.string.recharge_for,
            presenter.getSettings().currencySymbol, (subtotalPrice + gstPrice)
        )
        if (enteredUnits == 0L)
            tv_clear.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        else
            tv_clear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * Here perLiveCost is used as a currency amount directly, and the subtotal, GST and button
     * total are each rounded to two places.
     */
    fun updateLiveTotals() {
        tv_total_sms.text = "${enteredUnits}"
        val CpnTotal = enteredUnits.toFloat() * liveStreamData?.data?.perLiveCost!!
        val subtotalPrice = roundToTwoDecimals(CpnTotal)
        val gstPrice = roundToTwoDecimals(liveStreamData?.data?.tax!! * subtotalPrice / 100.toFloat())
        tv_subtotal_sms.text = CurrencyFormatter.getInstance().formatPrice(("$subtotalPrice"))
        tv_gst_sms.text = CurrencyFormatter.getInstance().formatPrice(("$gstPrice"))
        tv_price.text = CurrencyFormatter.getInstance().formatPrice(("${subtotalPrice + gstPrice}"))
        val res = roundToTwoDecimals((subtotalPrice + gstPrice).toFloat())
        btn_pay.text = getString(
            R.string.recharge_for,
            presenter.getSettings().currencySymbol, res
        )
        if (enteredUnits == 0L)
            tv_clear.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        else
            tv_clear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * The amount goes out under PARAM_AMOUNT and the unit count, as a string, under PARAM_ID;
     * onActivityResult reads those same keys back from the result.
     */
    fun startPayment(totalAmount: Long, itemId: Long,keyLabel:String) {
        Log.d("amount", totalAmount.toString())
        val intent = Intent(this, CommonOnlinePayActivity::class.java)
            .putExtra("PARAM_AMOUNT", totalAmount)
            .putExtra("PARAM_ID", itemId.toString())
            .putExtra("PARAM_ID_LABEL", keyLabel)
        startActivityForResult(intent, REQUEST_CODE_PAYMENT)
    }

    fun isLiveMode(): Boolean {
        return isLive
    }
    fun initPresenter() {
        // Injection has to come before any presenter use, which is why onCreate calls this right
        // after setContentView.
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for the payment request is handled; a missing payment id shows an error
        // and stops there.
        if (requestCode == REQUEST_CODE_PAYMENT && resultCode == Activity.RESULT_OK) {
            val razorPayId = data?.getStringExtra("PARAM_RAZORPAY_ID")

            if (razorPayId == null) {
                showError(R.string.error_occured)
                return
            }

            val idString = data.getStringExtra("PARAM_ID")
            // A PARAM_ID that is missing or not numeric falls back to the current unit count.
            val entityId = idString?.toLongOrNull() ?: enteredUnits

            // The returned amount, 0 when absent, goes with the id to the live or SMS recharge
            // call; success later arrives through onLiveRechargeSuccess or onSmsRechargeSuccess.
            if (isLive) {
                presenter.rechargeLive(razorPayId,
                    data.getLongExtra("PARAM_AMOUNT", 0), entityId)
            } else {
                presenter.rechargeSms(razorPayId,
                    data.getLongExtra("PARAM_AMOUNT", 0), entityId)
            }
        }
    }

    // Formats with two decimals in the device locale and normalises a decimal comma to a point
    fun roundToTwoDecimals(value: Float): Float {
        // Worked example: 0.8125 formats as "0.81", or "0,81" in a comma locale, and both parse to
        // 0.81.
        val formattedString = String.format(Locale.getDefault(), "%.2f", value)
        return formattedString.replace(",", ".").toFloat()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_recharge)
        initPresenter()

        // When the presenter routes to help and support, the deeplink opens if one is set and the
        // screen closes without fetching anything.
        if (presenter.shouldOpenHelpAndSupport()) {
            presenter.organizationDetails?.helpAndSupport?.deeplink?.let {
                DeeplinkHelper.openDeeplink(this, it, presenter.getUserData().type)
            }
            finish()
        } else {
            isLive = intent.getBooleanExtra("live", false)
            setupClickListeners()
            if (presenter.canRecharge()) {
                if (isLive)
                    presenter.fetchLiveStreamDetails()
                else
                    presenter.fetchSmsDetails()
            } else {
                // Without permission the screen closes with a toast instead of fetching details.
                showToast(getString(R.string.no_permission))
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Releases the view attached in initPresenter before the activity is torn down.
        presenter.detachView()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
