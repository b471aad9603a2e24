package co.valmera.app.bus.events

/** Sent on the app's bus when a coupon was created or changed. */
class CouponsChangedEvent
