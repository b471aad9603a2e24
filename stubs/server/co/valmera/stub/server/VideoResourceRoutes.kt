/*
 * Backend stand-in (see BackendServer): video resources and their protection. The seconds a user
 * watched of a video (added up per user and video), and the apps that may not run beside
 * protected content.
 */
package co.valmera.stub.server

import com.google.gson.JsonObject

object VideoResourceRoutes : Routes {
    override fun register(server: BackendServer) {
        server.route("POST", "resources/videos/watch-time") { r ->
            val user = r.requireUser()
            val videoId = r.body["videoId"]?.takeUnless { it.isJsonNull }?.asString
            if (videoId.isNullOrBlank()) throw ApiError(400, "Missing video")
            val seconds = r.body["seconds"]?.asLong ?: throw ApiError(400, "Missing seconds")
            if (seconds < 0) throw ApiError(400, "Invalid seconds")
            val source = r.body["source"]?.takeUnless { it.isJsonNull }?.asString ?: ""
            val sourceId = r.body["sourceId"]?.takeUnless { it.isJsonNull }?.asString ?: ""
            val userId = user["id"].asInt
            val record = server.list("videoWatchTimes").firstOrNull {
                it["userId"].asInt == userId && it["videoId"].asString == videoId && it["source"].asString == source && it["sourceId"].asString == sourceId
            } ?: JsonObject().apply {
                addProperty("userId", userId)
                addProperty("videoId", videoId)
                addProperty("source", source)
                addProperty("sourceId", sourceId)
                addProperty("seconds", 0L)
                addProperty("reports", 0)
                server.array("videoWatchTimes").add(this)
            }
            record.addProperty("seconds", record["seconds"].asLong + seconds)
            record.addProperty("reports", record["reports"].asInt + 1)
            server.log("watch time: user $userId, video $videoId +$seconds s (${record["seconds"].asLong} s in all)")
            record
        }
        server.route("GET", "app/blocked-packages") { r ->
            r.requireUser()
            JsonObject().apply { add("packages", server.array("blockedPackages").deepCopy()) }
        }
    }
}
