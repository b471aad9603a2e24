/*
 * Each request goes through one helper. The helper posts loading at once, runs the call on the IO
 * scheduler and posts success or error on the main thread into one of two LiveData streams.
 * Generate and resend share the OTP stream, while verify has its own. Every call carries the
 * device id set beforehand, and clearing the view model cancels whatever is still running.
 */
package co.valmera.app.ui.common.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.login_signup_otp.VerifyOtpResponse
import co.valmera.app.data.network.services.LoginService
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.prefs.PrefsHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The OTP login: generate, resend and verify an OTP on the backend. A verified user is signed in
 * (token and user kept in [prefs]).
 */
class LoginBottomSheetActivityViewModel @Inject constructor(private val dataManager: DataManager) : ViewModel() {

    val prefs: PrefsHelper get() = dataManager.prefs

    private val disposables = CompositeDisposable()
    /**
     * Stays null until setDeviceId is called, and until then it is passed to the backend as null,
     * so set it before the first request.
     */
    private var deviceId: String? = null

    private val _otpState = MutableLiveData<Resource<GenerateOtpResponse>>()
    val otpState: LiveData<Resource<GenerateOtpResponse>> get() = _otpState

    private val _verifyState = MutableLiveData<Resource<VerifyOtpResponse>>()
    val verifyState: LiveData<Resource<VerifyOtpResponse>> get() = _verifyState

    private val service: LoginService get() = dataManager.getService(LoginService::class.java)

    fun setDeviceId(deviceId: String) {
        this.deviceId = deviceId
    }

    fun generateOtp(phoneOrEmail: String, orgId: Int, otpType: Int, isCall: Boolean, eventType: String) {
        load(_otpState, service.generateOtp(phoneOrEmail, orgId, otpType, isCall, eventType, deviceId))
    }

    fun sendOtp(phoneOrEmail: String, orgId: Int, otpType: Int, isCall: Boolean, eventType: String?, retryCount: Int) {
        load(_otpState, service.resendOtp(phoneOrEmail, orgId, otpType, isCall, eventType, retryCount, deviceId))
    }

    fun verifyOtp(phoneOrEmail: String, otp: String, otpType: Int, sessionId: Long) {
        // doOnNext runs upstream of observeOn, on the IO thread, so the token and user are already
        // stored when SUCCESS reaches observers; an error skips it and stores nothing.
        load(_verifyState, service.verifyOtp(phoneOrEmail, otp, otpType, sessionId, deviceId).doOnNext {
            prefs.accessToken = it.token
            prefs.user = it.user
        })
    }

    private fun <T : Any> load(state: MutableLiveData<Resource<T>>, call: Observable<T>) {
        // Set synchronously before subscribing, so an observer sees LOADING even when the call
        // fails at once.
        state.value = Resource.loading()
        disposables.add(call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state.value = Resource.success(it) }, { state.value = Resource.error(it) }))
    }

    override fun onCleared() {
        // Disposes every pending call, so no result is posted after the owner is gone.
        disposables.clear()
    }
}
