/*
 * Backend stand-in (see BackendServer): the offline downloads' records of each user, and the
 * online player's calls: a hosted video's playable address (and the media behind it), watch
 * progress and view counts, subscriber events, player errors and the caller's IP address.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object OfflineRoutes : Routes {

    private fun records(server: BackendServer, user: JsonObject) =
        server.list("offlineContents").filter { it["userId"].asInt == user["id"].asInt }

    /** The user's watch record of a video, made when missing. */
    private fun watch(server: BackendServer, user: JsonObject, contentId: Int): JsonObject =
        server.list("videoWatch").firstOrNull { it["userId"].asInt == user["id"].asInt && it["contentId"].asInt == contentId }
            ?: JsonObject().apply {
                addProperty("userId", user["id"].asInt)
                addProperty("contentId", contentId)
                addProperty("views", 0)
                addProperty("watchedMs", 0L)
                addProperty("position", 0L)
                server.array("videoWatch").add(this)
            }

    /**
     * A short silent MP3 (MPEG-1 layer III frames, 128 kb/s at 44.1 kHz, of [seconds]): the
     * hosted video's one HLS segment.
     */
    fun silentMp3(seconds: Int): ByteArray {
        val frameSize = 417
        val frames = seconds * 44100 / 1152
        val out = ByteArray(frames * frameSize)
        for (i in 0 until frames) {
            out[i * frameSize] = 0xFF.toByte(); out[i * frameSize + 1] = 0xFB.toByte()
            out[i * frameSize + 2] = 0x90.toByte(); out[i * frameSize + 3] = 0x64.toByte()
        }
        return out
    }

    /** The HLS playlist of one 30-second segment, segment0.mp3. */
    fun playlist() = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:30\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
        "#EXTINF:30.0,\nsegment0.mp3\n#EXT-X-ENDLIST\n").toByteArray()

    override fun register(server: BackendServer) {
        server.route("GET", "offline/courses") { r ->
            val user = r.requireUser()
            records(server, user).groupBy { it["courseName"].asString }
                .map { (name, files) -> mapOf("courseName" to name, "fileCount" to files.size) }
        }

        server.route("GET", "offline/contents") { r ->
            val user = r.requireUser()
            val course = r.query["courseName"]
            records(server, user).filter { course == null || it["courseName"].asString == course }
        }

        server.route("POST", "offline/contents") { r ->
            val user = r.requireUser()
            val id = r.body["id"]?.asString ?: throw ApiError(400, "Missing id")
            server.array("offlineContents").removeAll { it.asJsonObject["userId"].asInt == user["id"].asInt && it.asJsonObject["id"].asString == id }
            val record = r.body.deepCopy().apply { addProperty("userId", user["id"].asInt) }
            if (record["courseName"]?.isJsonNull != false) record.addProperty("courseName",
                server.list("storeCourses").firstOrNull { it["id"].asInt == record["courseId"]?.asInt }?.get("name")?.asString)
            server.array("offlineContents").add(record)
            record
        }

        server.route("DELETE", "offline/contents/{id}") { r ->
            val user = r.requireUser()
            val removed = server.array("offlineContents").removeAll {
                it.asJsonObject["userId"].asInt == user["id"].asInt && it.asJsonObject["id"].asString == r.param("id")
            }
            if (!removed) throw ApiError(404, "No such download")
            server.log("offline record ${r.param("id")} of user ${user["id"].asInt} deleted")
            mapOf("message" to "Removed")
        }

        server.route("POST", "offline/contents/{id}/opened") { r ->
            val user = r.requireUser()
            val record = records(server, user).firstOrNull { it["id"].asString == r.param("id") }
                ?: throw ApiError(404, "No such download")
            record.addProperty("lastOpened", System.currentTimeMillis())
            record
        }

        server.route("GET", "player/videos/{id}/url") { r ->
            r.requireUser()
            val id = r.intParam("id")
            server.list("storeContents").firstOrNull { it["id"].asInt == id } ?: throw ApiError(404, "No such video")
            mapOf("url" to "${server.url}player/media/$id/index.m3u8")
        }

        server.route("GET", "player/media/{id}/index.m3u8") { playlist() }

        server.route("GET", "player/media/{id}/segment0.mp3") { silentMp3(30) }

        server.route("POST", "player/videos/{id}/progress") { r ->
            val user = r.requireUser()
            val w = watch(server, user, r.intParam("id"))
            val count = r.body["count"]?.asInt ?: -1
            val watched = r.body["watchedMs"]?.asLong ?: -1
            if (count > 0) w.addProperty("views", w["views"].asInt + count)
            if (watched > 0) w.addProperty("watchedMs", w["watchedMs"].asLong + watched)
            w.addProperty("position", r.body["position"]?.asLong ?: 0)
            server.log("video ${r.param("id")} of user ${user["id"].asInt}: views ${w["views"]}, watched ${w["watchedMs"]} ms, at ${w["position"]} ms")
            w
        }

        server.route("POST", "player/subscriber-data") { r ->
            val user = r.requireUser()
            val event = r.body.deepCopy().apply { addProperty("userId", user["id"].asInt) }
            server.array("subscriberEvents").add(event)
            event
        }

        server.route("POST", "player/errors") { r ->
            val user = r.requireUser()
            val error = r.body.deepCopy().apply { addProperty("userId", user["id"].asInt) }
            server.array("playerErrors").add(error)
            server.log("player error of user ${user["id"].asInt}: $error")
            error
        }

        server.route("GET", "ip") { r ->
            JsonObject().apply { addProperty("ip", r.headers["x-forwarded-for"] ?: "127.0.0.1") }
        }
    }
}
