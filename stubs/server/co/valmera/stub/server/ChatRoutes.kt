/*
 * Backend stand-in (see BackendServer): what chat filters pick from, the signed-in tutor's
 * batches (type 1) or courses, as the notifications keep them ("notifBatches", "notifCourses"),
 * searched by name and paged.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object ChatRoutes : Routes {
    override fun register(server: BackendServer) {
        server.route("GET", "chat/filters") { r ->
            val user = r.requireUser()
            if (user["role"].asString != "tutor") throw ApiError(403, "Only a tutor may do this")
            val batches = r.query["type"] == "1"
            val search = r.query["search"]?.lowercase()?.takeIf { it.isNotBlank() }
            val offset = r.query["offset"]?.toIntOrNull() ?: 0
            val limit = r.query["limit"]?.toIntOrNull() ?: 20
            val items = server.list(if (batches) "notifBatches" else "notifCourses")
                .filter { it["tutorId"].asInt == user["tutorId"].asInt }
                .filter { search == null || it["name"].asString.lowercase().contains(search) }
            val page = JsonArray().apply {
                items.drop(offset).take(limit).forEach { add(JsonObject().apply { add("id", it["id"]); add("name", it["name"]) }) }
            }
            JsonObject().apply {
                add("data", JsonObject().apply {
                    if (batches) add("batchData", JsonObject().apply { add("batchesList", page) })
                    else add("courseData", JsonObject().apply { add("coursesList", page) })
                })
                addProperty("hasMore", if (offset + limit < items.size) 1 else 0)
            }
        }
    }
}
