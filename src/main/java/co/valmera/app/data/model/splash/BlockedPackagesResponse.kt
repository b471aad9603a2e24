package co.valmera.app.data.model.splash

/** The apps (package names) that may not run beside protected content: screen recorders and the like. */
data class BlockedPackagesResponse(val packages: ArrayList<String>? = null)
