/*
 * Ten constants; adding a new one at the end keeps the ordinals of the existing ones unchanged.
 */
package co.valmera.app.data.remote.errors

/** Live-session error kinds reported to analytics. */
enum class HmsErrorCode {
    HMS_STANDARD_ERR, HMS_ERR_START_HLS_STREAM, HMS_ERR_END_ROOM, HMS_ERR_EVENT_RECONN, API_ERR,
    EXO_ERR_TYPE_AUDIO, EXO_ERR_TYPE_SOURCE, EXO_ERR_TYPE_RENDERER, EXO_ERR_TYPE_UNEXPECTED, EXO_ERR_TYPE_REMOTE
}
