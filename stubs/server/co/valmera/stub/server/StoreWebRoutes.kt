/*
 * Backend stand-in (see BackendServer): the store's web pages, which call the app through its
 * JavaScript bridge (window.mobile), and the user's chosen state that a page saves.
 */
package co.valmera.stub.server

object StoreWebRoutes : Routes {

    /** A store page listing the courses and their contents, each with the bridge calls it makes. */
    private fun page(server: BackendServer): String = buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Store</title></head><body>\n")
        append("<h1>Courses</h1>\n")
        server.list("storeCourses").forEach { course ->
            val id = course["id"].asInt
            append("<h2 onclick=\"mobile.selectCourse('$id')\">${course["name"].asString}</h2><ul>\n")
            server.list("storeContents").filter { it["courseId"].asInt == id && it["contentType"].asInt == 1 }.forEach { c ->
                val json = "{&quot;id&quot;:${c["id"].asInt},&quot;courseId&quot;:$id,&quot;name&quot;:&quot;${c["name"].asString}&quot;," +
                    "&quot;url&quot;:&quot;videos/${c["id"].asInt}&quot;,&quot;host&quot;:1,&quot;isSamplingEnabled&quot;:1,&quot;samplingDuration&quot;:30000}"
                append("<li>${c["name"].asString} <button onclick=\"mobile.openPlayer('$json')\">Preview</button></li>\n")
            }
            append("</ul>\n")
        }
        append("<button onclick=\"mobile.fetchDefaultState()\">My state</button>\n")
        append("<button onclick=\"mobile.close()\">Close</button>\n")
        append("<script>function fetchDefaultState(s){} function onPlayerClose(r){} function onRefreshAccessToken(t){}</script>\n")
        append("</body></html>\n")
    }

    override fun register(server: BackendServer) {
        server.route("GET", "store/web/courses") { Page(page(server)) }

        server.route("PUT", "store/user/state") { r ->
            val user = r.requireUser()
            val state = r.body["state"]?.asString?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "Missing state")
            user.addProperty("state", state)
            server.log("user ${user["id"].asInt} chose the state $state")
            mapOf("state" to state)
        }
    }
}
