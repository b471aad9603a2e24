package co.valmera.app.data.analytics

/**
 * The store's purchase events, by the id that the backend records.
 */
enum class AnalyticsEvent(val eventId: String) {
    CART_ADD("cart_add"),
    SUBSCRIBE_COURSE("subscribe_course"),
    PAYMENT_FAILED("payment_failed")
}
