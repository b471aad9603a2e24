package co.valmera.app.ui.common.login

/**
 * A login step that its host closes once the OTP is done.
 */
interface CloseableScreen {
    fun notifyOtpCompleted()
}
