package co.valmera.app.data.model.sms

/**
 * The org's SMS credits and their price: units left, the smallest pack, cost per SMS in minor
 * units, GST percent and a note.
 */
data class SmsDetailsModel(val data: SmsDetailsData? = null) {
    data class SmsDetailsData(
        val smsLeft: Long = 0,
        val minimumSMS: Int = 0,
        val text: String? = null,
        val tax: Float? = 0f,
        val perSmsCost: Long = 0
    )
}
