/*
 * Screen callbacks of the SMS and live-stream recharge screen: it receives the fetched details and
 * a signal after each successful recharge.
 */
package co.valmera.app.ui.tutor.smsrecharge

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.ui.base.MvpView

interface SmsRechargeView : MvpView {
    fun showSmsDetails(smsDetailsData: SmsDetailsModel.SmsDetailsData?)
    fun showLiveStreamDetails(liveStreamData: LiveStreamResponseModel)
    fun onSmsRechargeSuccess()
    fun onLiveRechargeSuccess()
}
