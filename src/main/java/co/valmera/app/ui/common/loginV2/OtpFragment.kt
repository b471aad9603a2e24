/*
 * Runs a one-time-password screen inside a login flow. Once a phone number or email arrives
 * through receivedCredentials, setupViews asks the view model to generate a code, and the otpState
 * observer reacts to the loading, error and success states. On success the fragment stores the
 * session id and starts a one-second countdown that keeps the resend and call actions hidden until
 * it runs out; onStop pauses that countdown and onStart resumes it. A code reaches submitOtp
 * either from the verify button or from an SMS relayed through a local broadcast. It then goes
 * back to the host activity as a result, or to the host's OtpSubmitListener.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.databinding.OtpBinding
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeviceIdHelper
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.login.CloseableScreen
import co.valmera.app.ui.common.login.LoginBottomSheetActivityViewModel
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialog.DescriptionDialog
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.truecaller.android.sdk.TrueProfile
import kotlin.properties.Delegates

/**
 * Both listeners are taken from the host context in onAttach, so a host that implements neither
 * interface gets no verify or submit callbacks.
 */
class OtpFragment : BaseFragment(), CloseableScreen {

    lateinit var otpBinding: OtpBinding

    private lateinit var viewModel: LoginBottomSheetActivityViewModel

    private var navigationListener: OtpNavigationListener? = null
    private var otpSubmitListener: OtpSubmitListener? = null

    // Seconds left before resend or call is offered again
    private var countDownChoice: Int = 46
    /**
     * This is a val, so the call button, its divider and the onCallOtp request depend only on
     * whether the NO toggle value equals the YES value.
     */
    private val defaultOtpMode: Int = AppConstants.FeatureToggle.NO.value

    var manualMode = false
    /**
     * Counts expired countdowns: it is incremented once per expiry, reset by setupViews, and sent
     * with every resend or call request.
     */
    private var retryCount: Int = 0
    private var maxRetryCount: Int = AppConstants.FeatureToggle.NO.value
    /**
     * Holds the pending countdown tick. It is null before the first successful generate and after
     * the countdown expires, and onStop relies on that to decide whether to resume.
     */
    private var pendingRunnable: Runnable? = null
    var handler: Handler? = null
        private set
    private var emailMode = false
    private var mobileMode = false
    /**
     * Set in onStop and consumed in onStart, so a countdown stopped in the background continues
     * when the fragment becomes visible again.
     */
    private var pendingResend = false
    /**
     * 0 for mobile and 1 for email, as recomputed in setupViews.
     */
    private var otpType = 0
    private var phoneOrEmail: String? = null
    private var otpDescriptionForMobile: String? = null
    private var otpDescriptionForEmail: String? = null
    private var otpHeading: String? = null
    private var activityToken: String? = null
    private var smsReceiver: SMSBroadcastReceiver? = null
    /**
     * Taken from the generate response and returned with the code, both in the activity result and
     * in onOTPSubmit.
     */
    private var sessionId: Long = 0
    /**
     * Starts from the arguments and may be overridden by a generate response; a value of 0 blocks
     * manual verification for mobile only.
     */
    private var manualOtpEnabledFlag = AppConstants.FeatureToggle.YES.value
    private var otpEventType: String? = null

    private var countryIso: String? = null

    /**
     * A new value is applied only while the fragment is added and visible; at any other time it is
     * dropped without updating phoneOrEmail. An email address sets email mode, and anything else
     * counts as mobile.
     */
    var receivedCredentials: String? by Delegates.observable<String?>(null) { _, _, newValue ->
        if (isAdded && isVisible) {
            phoneOrEmail = newValue
            emailMode = ViewUtils.isEmailAddress(phoneOrEmail)
            if (emailMode) {
                otpType = 1
            }
            mobileMode = !emailMode
            setupViews()
        }
    }


    interface OtpNavigationListener {
        fun onOtpVerified()
        fun onOtpCancelled()
    }

    interface OtpSubmitListener {
        fun onOTPSubmit(
            phoneOrEmail: String = "",
            otp: String = "",
            otpType: Int,
            sessionId: Long = -1L,
            manualMode: Boolean = false,
            profile: TrueProfile? = null,
        )
    }

    companion object {
        /**
         * The two argument keys must match the ones read in onCreateView.
         */
        fun newInstance(manualOtp: Int, otpEventType: AppConstants.OtpEventType): OtpFragment {
            val fragment = OtpFragment()
            val args = Bundle()
            args.putInt("param_manual_otp", manualOtp)
            args.putString("PARAM_OTP_EVENT_TYPE", otpEventType.eventType)
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * A new DeviceIdHelper is built on each read; setupViews passes the result to the view model.
     */
    val deviceId: String
        get() {
            // Obfuscated j.p.x.G(androidId) cannot be identified: the android id is used as it is.
            return DeviceIdHelper(requireContext()).androidId
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Get listener if available
        navigationListener = context as? OtpNavigationListener
        otpSubmitListener = context as? OtpSubmitListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        otpBinding = OtpBinding.inflate(inflater, container, false)

        val view = otpBinding.root
        // Injection must come first because the view model is built from the injected vmFactory.
        activityComponent.inject(this)

        viewModel = ViewModelProvider(this, vmFactory).get(LoginBottomSheetActivityViewModel::class.java)

        observeViewModel()
        // Arguments are read before setupViews, so otpEventType is already set when it decides
        // whether to request a code.
        arguments?.let {
            manualOtpEnabledFlag = it.getInt("param_manual_otp")
            otpEventType = it.getString("PARAM_OTP_EVENT_TYPE")
        }
        setupViews()
        // The receiver is created here, registered in onResume, unregistered in onPause and
        // dropped in onDestroy.
        smsReceiver = SMSBroadcastReceiver()
        return view
    }

    fun observeViewModel() {
        viewModel.otpState.observe(viewLifecycleOwner) { resource ->
            handleOtpState(resource)
        }
    }

    /**
     * LOADING hides resend and call, ERROR brings them back, and SUCCESS starts the 46-second
     * resend countdown.
     */
    private fun handleOtpState(resource: Resource<GenerateOtpResponse>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                // Without network the state is only reported, and the buttons keep their current
                // visibility.
                if (!isNetworkAvailable()) {
                    showToast(R.string.no_internet_error)
                    return
                }
                updateViewsForState(false)
                showToast(R.string.lbl_otp_generate_msg)
            }
            ResourceStatus.ERROR -> {
                showError(resource.error?.localizedMessage)
                showToast(R.string.otp_generate_error)
                // The resend and call buttons that LOADING hid come back.
                updateViewsForState(true)
            }
            ResourceStatus.SUCCESS -> {
                resource.data?.let { otpData ->
                    findSessionId(otpData)
                }
                setResendCountdown(false)
                startCountdown(false)
            }
            else -> {
            }
        }
    }

    /**
     * The manual-entry flag is replaced only when ViewUtils.isSet accepts the response value;
     * otherwise the value from the arguments stays.
     */
    fun findSessionId(generateOtpResponse: GenerateOtpResponse) {
        sessionId = generateOtpResponse.sessionId
        if (ViewUtils.isSet(generateOtpResponse.isManualOtp)) {
            manualOtpEnabledFlag = generateOtpResponse.isManualOtp
        }
    }

    fun setupClickListeners() {
        otpBinding.resend.setOnClickListener(::onResendClick)
        otpBinding.otpEt.setOnClickListener(::focusView)
        otpBinding.llVerifyOtp.setOnClickListener(::onVerifyClick)
        otpBinding.callBtn.setOnClickListener(::onCallOtpClick)
        otpBinding.explainBtn.setOnClickListener(::onDescriptionClick)
    }

    /**
     * Runs on view creation, on each new credential and through setupViewsEntry. Each run resets
     * the input, retry count and verify button, then requests a new code when both a credential
     * and an event type are known.
     */
    private fun setupViews() {
        setupClickListeners()

        viewModel.setDeviceId(deviceId)
        otpBinding.otpEt.requestFocus()
        otpBinding.otpEt.setText("")
        otpBinding.supportLayout.visibility = View.GONE
        retryCount = 0
        ViewUtils.setButtonEnabled(otpBinding.llVerifyOtp, false)
        otpBinding.llVerifyOtp.setLoadingState(
            false,
            getString(R.string.verify_otp),
            R.drawable.ic_lock_new
        )

        // This overrides the otpType set by the credential observer; only mobile mode yields 0.
        otpType = if (!mobileMode) {
            1
        } else 0

        // Missing settings leave the previous country code, retry limit and texts in place.
        val orgSettingsResponse: OrgSettingsResponse? = viewModel.prefs.orgSettings
        if (orgSettingsResponse != null) {
            val settingData = orgSettingsResponse.data
            if (settingData != null) {
                countryIso = settingData.countryISO
                maxRetryCount = settingData.retryOtpCount
                otpDescriptionForMobile = settingData.otpDescriptionForMobile
                otpDescriptionForEmail = settingData.otpDescriptionForEmail
                otpHeading = settingData.otpHeading
            }
        }

        if (mobileMode || emailMode) {
            var credentials = phoneOrEmail
            if (mobileMode) {
                // For example, a countryIso of "44" and a number of "7700900123" give
                // "+44-7700900123".
                credentials = "+$countryIso-$phoneOrEmail"
            }
            credentials = "<font color='#000000'>$credentials</font>"

            // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the one-argument
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                otpBinding.tvDescTitle.text = Html.fromHtml(
                    getString(R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91, credentials),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                otpBinding.tvDescTitle.text = Html.fromHtml(
                    getString(R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91, credentials)
                )
            }
            if (mobileMode) {
                otpBinding.tvHeadline.text = getString(R.string.verify_your_mobile_number)
            } else {
                otpBinding.tvHeadline.text = getString(R.string.verify_your_email_address)
            }
        }

        // On the first call from onCreateView phoneOrEmail is still null, so no code is requested
        // until a credential arrives.
        if (phoneOrEmail != null && otpEventType != null) {
            viewModel.generateOtp(phoneOrEmail!!, organizationId.toInt(), otpType, false, otpEventType!!)
        }
        // Removing the watcher first keeps repeated setupViews calls from attaching it more than
        // once.
        otpBinding.otpEt.removeTextChangedListener(textWatcher)
        otpBinding.otpEt.addTextChangedListener(textWatcher)
    }

    override fun onDestroy() {
        super.onDestroy()
        smsReceiver = null
    }

    override fun onPause() {
        super.onPause()
        if (smsReceiver != null) {
            // Paired with the registration in onResume, so broadcasts are received only while the
            // fragment is resumed.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(smsReceiver!!)
        }
    }

    override fun onResume() {
        super.onResume()
        if (smsReceiver != null) {
            // The SMS retriever is started again on every resume, before the local receiver is
            // registered.
            requestSmsConsent()
            val smsIntentFilter = IntentFilter("INTENT_FILTER_SMS")
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(smsReceiver!!, smsIntentFilter)
        }
    }

    override fun onStart() {
        super.onStart()
        // The countdown resumes in resend mode even if it had been started for SMS.
        if (pendingResend) {
            pendingResend = false
            startCountdown(false)
        }
    }

    override fun onStop() {
        super.onStop()
        // Only the tick is cancelled; countDownChoice keeps its value, so onStart continues from
        // the remaining seconds.
        if (pendingRunnable != null) {
            if (handler != null) {
                handler!!.removeCallbacks(pendingRunnable!!)
            }
        }
        // Only a countdown still running resumes on start: none before an OTP, none once expired.
        pendingResend = pendingRunnable != null
    }

    private fun onVerifyClick(view: View) {
        onVerifyOtp()
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            updateVerifyButton()
        }
    }

    private fun updateVerifyButton() {
        val otp = otpBinding.otpEt.text.toString()
        if (otp.isNotEmpty()) {
            ViewUtils.setButtonEnabled(otpBinding.llVerifyOtp, true)
        } else {
            ViewUtils.setButtonEnabled(otpBinding.llVerifyOtp, false)
        }
    }

    private fun onResendClick(view: View) {
        resendOtp()
    }

    private fun focusView(view: View) {
        view.requestFocus()
    }

    /**
     * Success and failure are only logged; any code found reaches the fragment through the local
     * broadcast.
     */
    fun requestSmsConsent() {
        val task = SmsRetriever.getClient(requireActivity()).startSmsRetriever()
        task.addOnSuccessListener(::onSmsSuccess)
        task.addOnFailureListener(::onSmsFailure)
    }

    private fun onSmsSuccess(v: Void?) {
        Log.e("SMS", "success")
    }

    private fun onSmsFailure(e: Exception) {
        Log.d("SMS", "failure")
    }

    fun onVerifyOtp() {
        // Email codes are always allowed; mobile codes are refused when the manual-entry flag is
        // 0.
        if (manualOtpEnabledFlag == 0 && otpType == 0) {
            showToast(R.string.manual_entry_otp_has_been_disabled_by_app_owner)
            return
        }

        val enteredOTP = otpBinding.otpEt.text.toString()
        // Exactly four characters are accepted. Three digits give the wrong-OTP message, and empty
        // input gives the enter-valid-OTP message.
        if (enteredOTP.isNotEmpty() && enteredOTP.length == 4) {
            // Zeroing the counter makes the next pending tick take the expired branch, which
            // counts a retry and shows the resend actions.
            countDownChoice = 0
            submitOtp(enteredOTP)
        } else {
            otpBinding.tvErrorInfo.visibility = View.VISIBLE
            if (enteredOTP.isEmpty()) {
                otpBinding.tvErrorInfo.text = getString(R.string.please_enter_valid_otp)
            } else {
                otpBinding.tvErrorInfo.text = getString(R.string.wrong_otp)
            }
            ViewUtils.shake(otpBinding.tvErrorInfo)
            // The actions stay hidden for 2 seconds while the error shows.
            otpBinding.resend.visibility = View.GONE
            otpBinding.callBtn.visibility = View.GONE
            otpBinding.callDivider.visibility = View.GONE
            Handler().postDelayed(::hideErrorAndShowButtons, 2000L)
        }
    }

    private fun hideErrorAndShowButtons() {
        otpBinding.tvErrorInfo.visibility = View.GONE
        // Resend and call come back only if the countdown has already run out; otherwise the
        // running countdown reveals them later.
        if (countDownChoice <= 0) {
            if (defaultOtpMode == AppConstants.FeatureToggle.YES.value) {
                otpBinding.callBtn.visibility = View.VISIBLE
                otpBinding.callDivider.visibility = View.VISIBLE
            }
            otpBinding.resend.visibility = View.VISIBLE
        }
    }

    /**
     * Also reached from an SMS without the manual-entry and length checks in onVerifyOtp.
     */
    fun submitOtp(otp: String) {
        hideKeyboard()
        val loginBottomSheetActivity = activity as? LoginBottomSheetActivity
        activityToken = loginBottomSheetActivity?.activityToken
        // When the host activity carries an activity token, the code and session id are returned
        // as its result and the activity finishes. Preferences and the submit listener are then
        // skipped.
        if (activityToken != null) {
            val bundle = Bundle()
            bundle.putString("param_otp_token", otp)
            bundle.putLong("param_session_id", sessionId)
            val intent = Intent()
            intent.putExtras(bundle)
            loginBottomSheetActivity?.setResult(Activity.RESULT_OK, intent)
            loginBottomSheetActivity?.finish()
            return
        }
        if (emailMode) {
            otpBinding.llVerifyOtp.setLoadingState(true, getString(R.string.verifying_email))
        } else {
            otpBinding.llVerifyOtp.setLoadingState(true, getString(R.string.verifying_mobile_no))
        }

        // Only one of phone number and email is kept in preferences; the other is cleared.
        if (phoneOrEmail != null) {
            if (mobileMode) {
                viewModel.prefs.phoneNumber = phoneOrEmail
                viewModel.prefs.email = ""
            } else {
                viewModel.prefs.phoneNumber = ""
                viewModel.prefs.email = phoneOrEmail
            }

            // Call the callback with OTP data
            otpSubmitListener?.onOTPSubmit(
                phoneOrEmail = phoneOrEmail!!,
                otp = otp,
                otpType = otpType,
                sessionId = sessionId,
                manualMode = manualMode
            )
        }
        // The verify button returns to its idle state after 800 ms whatever the outcome of the
        // submit callback, and also when there was nothing to submit.
        Handler().postDelayed({ resetVerifyButton() }, 800L)
    }

    /**
     * Reports verified when manual mode is set and cancelled otherwise.
     */
    override fun notifyOtpCompleted() {
        if (manualMode) {
            navigationListener?.onOtpVerified()
        } else {
            navigationListener?.onOtpCancelled()
        }
    }

    /**
     * Shows the received code in the field before submitting it.
     */
    private fun fillOtpAndSubmit(otp: String) {
        otpBinding.otpEt.setText(otp)
        submitOtp(otp)
    }

    /**
     * Requests a voice call (the true flag), passing the current retry count.
     */
    fun onCallOtp() {
        if (defaultOtpMode == AppConstants.FeatureToggle.YES.value) {
            if (phoneOrEmail != null) {
                viewModel.sendOtp(
                    phoneOrEmail!!,
                    organizationId.toInt(),
                    otpType,
                    true,
                    otpEventType,
                    retryCount
                )
            }
        } else {
            showErrorToast(R.string.this_feature_not_available)
        }
    }

    /**
     * Resend is hidden at once so it cannot be tapped twice while the request is pending.
     */
    fun resendOtp() {
        otpBinding.resend.visibility = View.GONE
        if (phoneOrEmail != null) {
            viewModel.sendOtp(
                phoneOrEmail!!,
                organizationId.toInt(),
                otpType,
                false,
                otpEventType,
                retryCount
            )
        }
    }

    private fun onCallOtpClick(view: View) {
        onCallOtp()
    }

    fun showDescription() {
        val description = if (emailMode) {
            otpDescriptionForEmail
        } else otpDescriptionForMobile
        val descriptionDialog = DescriptionDialog(requireContext(), description, otpHeading)
        descriptionDialog.show()
    }

    private fun onDescriptionClick(view: View) {
        showDescription()
    }

    /**
     * 16 seconds for the SMS path and 46 seconds otherwise.
     */
    fun setResendCountdown(calledFromSMS: Boolean) {
        countDownChoice = if (calledFromSMS) {
            16
        } else {
            46
        }
    }

    /**
     * Decrements before scheduling. From 46 the labels show 45 down to 1, and the tick after the
     * one showing 1 finds 0 and expires, 46 seconds after the start.
     */
    fun startCountdown(calledFromSMS: Boolean) {
        countDownChoice--
        // The tick is kept in pendingRunnable on handler, so that onStop can cancel it.
        pendingRunnable = Runnable { updateResendCountdown(calledFromSMS) }
        handler = (handler ?: Handler()).apply { postDelayed(pendingRunnable!!, 1000L) }
    }

    /**
     * Ticks that arrive after the fragment is detached or hidden stop the chain without
     * rescheduling.
     */
    private fun updateResendCountdown(forSMS: Boolean) {
        if (!isAdded || !isVisible) {
            return
        }
        // On expiry pendingRunnable is cleared, so onStop will not resume the countdown.
        if (countDownChoice <= 0) {
            retryCount++
            pendingRunnable = null
            updateViewsForState(true)
        } else {
            otpBinding.tvRetryServerText.visibility = View.VISIBLE
            otpBinding.tvRetryServerText.setTextColor(resources.getColor(R.color.gray100))
            if (forSMS) {
                otpBinding.tvRetryServerText.text =
                    getString(R.string.retry_via_call_in_seconds, countDownChoice.toString())
            } else {
                otpBinding.tvRetryServerText.text =
                    getString(R.string.resend_code_in, countDownChoice.toString())
            }
            startCountdown(forSMS)
        }
    }

    /**
     * true shows resend, and call too when the call toggle is on, and hides the countdown text;
     * false hides the actions.
     */
    fun updateViewsForState(initialGenerateCallOrRetryExpired: Boolean) {
        // For example, with a retry limit of 3 the support layout appears at the third expiry. It
        // is hidden again only by setupViews.
        if (this.retryCount >= maxRetryCount) {
            otpBinding.supportLayout.visibility = View.VISIBLE
        }
        if (initialGenerateCallOrRetryExpired) {
            otpBinding.tvRetryServerText.visibility = View.GONE
        }
        otpBinding.resend.visibility = ViewUtils.toVisibility(initialGenerateCallOrRetryExpired)
        if (defaultOtpMode == AppConstants.FeatureToggle.YES.value) {
            otpBinding.callBtn.visibility =
                ViewUtils.toVisibility(initialGenerateCallOrRetryExpired)
            otpBinding.callDivider.visibility =
                ViewUtils.toVisibility(initialGenerateCallOrRetryExpired)
        }
    }

    private fun resetVerifyButton() {
        if (!isAdded && !isVisible) {
            return
        }
        otpBinding.llVerifyOtp.setLoadingState(
            false,
            getString(R.string.verify_otp),
            R.drawable.ic_lock_new
        )
    }

    /**
     * A broadcast without a non-null PARAM_SMS extra shows a prompt to enter the code by hand.
     */
    inner class SMSBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            var foundOTP = false
            if (intent.hasExtra("PARAM_SMS")) {
                val otpString = intent.getStringExtra("PARAM_SMS")
                if (otpString != null) {
                    fillOtpAndSubmit(otpString)
                    foundOTP = true
                }
            }
            if (!foundOTP) {
                showErrorToast(R.string.please_enter_otp)
            }
        }
    }

    /**
     * Lets the CloseableScreen owner restart the whole setup, including a new code request.
     */
    override fun setupViewsEntry(view: View?) {
        setupViews()
    }
}
