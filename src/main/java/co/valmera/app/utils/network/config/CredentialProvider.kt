package co.valmera.app.utils.network.config

/**
 * The backend's addresses. They come from the setting `valmera.api.url` (a system property),
 * which points at the backend stand-in on this machine.
 */
object CredentialProvider {
    private val apiUrl: String
        get() = System.getProperty("valmera.api.url", "http://127.0.0.1:8089/")

    val baseUrl: String get() = apiUrl
    val chatUrl: String get() = apiUrl + "chat/"
    val camsUrl: String get() = apiUrl + "cams/"
    val amsChatSocketUrl: String get() = apiUrl + "multimedia/"
}
