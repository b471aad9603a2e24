/*
 * Backend stand-in (see BackendServer): the launch's version check, which answers with the
 * org settings.
 */
package co.valmera.stub.server

object SplashRoutes : Routes {
    override fun register(server: BackendServer) {
        server.route("GET", "app/version") { r ->
            val versionCode = r.query["versionCode"]?.toIntOrNull() ?: 0
            val app = server.state.getAsJsonObject("app")
            val minimum = app["minVersionCode"].asInt
            mapOf(
                "forceUpdate" to if (versionCode < minimum) 1 else 0,
                "latestVersion" to app["latestVersionName"].asString,
                "message" to if (versionCode < minimum) "Please update the app to continue" else null,
                "orgSettings" to server.state.getAsJsonObject("org")
            )
        }
    }
}
