package co.valmera.app.ui.antmedia.utils

/** Kinds of live-session notices; the ordinal is passed as the notice type. */
enum class NetworkEventType {
    NETWORK_DISCONNECTED, NETWORK_CONNECTED, TUTOR_NETWORK_DISCONNECTED, SESSION_TIMER_UPDATE, INCOMING_MESSAGE, REJECTED
}
