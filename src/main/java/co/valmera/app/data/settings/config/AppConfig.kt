package co.valmera.app.data.settings.config

/**
 * This build's identity, read by the splash's version and clone checks.
 */
object AppConfig {
    const val packageName = "com.example.academy"
    const val versionCode = "458"
    const val versionName = "1.4.58.4"
    private const val orgCode = "valmera"

    /** The org this build is made for, named in its share links. */
    fun getOrgCode(): String = orgCode
}
