package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** The tutor's live credits and the go-live screen's prefills. */
class LiveDataResponseModel(val data: Data? = null) {
    class Data(
        val durationAlloted: String? = null,
        val durationLeft: String? = null,
        val prefilledTitle: String? = null,
        val percentage: Number? = null,
        val rechargeMessage: String = "",
        val maxStudents: Number? = null,
        val liveCardPromo: LiveCardPromo? = null
    )

    /** The promo card of the go-live screen. */
    class LiveCardPromo(val bgColor: String? = null, val text: String? = null, val icon: String? = null, val deeplink: DeeplinkModel? = null)
}
