/*
 * Callbacks the create-notification presenter drives: an SMS unit count, possibly null, and a
 * finished save.
 */
package co.valmera.app.ui.common.notifications.create

import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.base.MvpView

interface CreateNotificationsView : MvpView {
    fun showSmsCount(smsCountDetail: SmsCountDetailModel?)
    fun onSuccess()
}
