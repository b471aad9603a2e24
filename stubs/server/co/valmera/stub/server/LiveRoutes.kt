/*
 * Backend stand-in (see BackendServer): live sessions. The room token, the session's data, going
 * live, ending and leaving, the student's stream address, polls (create, answer, result) and hand
 * raises. A room token reads "<room>:<role>:<user>", as the 100ms stand-in expects.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object LiveRoutes : Routes {
    private fun session(server: BackendServer, id: Int): JsonObject =
        server.list("liveSessions").firstOrNull { it["id"].asInt == id } ?: throw ApiError(404, "Live class not found")

    private fun requireTutorOf(user: JsonObject, session: JsonObject) {
        if (user["id"].asInt != session["tutorId"].asInt) throw ApiError(403, "Only the tutor of this class can do that")
    }

    private fun events(session: JsonObject): JsonArray =
        session.getAsJsonArray("events") ?: JsonArray().also { session.add("events", it) }

    private fun event(session: JsonObject, userId: Int, type: String) = events(session).add(JsonObject().apply {
        addProperty("userId", userId); addProperty("type", type); addProperty("at", System.currentTimeMillis())
    })

    override fun register(server: BackendServer) {
        server.route("GET", "live/session/{id}") { r ->
            val user = r.requireUser()
            val session = session(server, r.intParam("id"))
            requireTutorOf(user, session)
            mapOf("data" to session)
        }

        server.route("POST", "live/session/{id}/viewer") { r ->
            val user = r.requireUser()
            val session = session(server, r.intParam("id"))
            if (session["status"].asString == "ended") throw ApiError(400, "This live class has ended")
            event(session, user["id"].asInt, "viewer")
            mapOf("data" to mapOf("id" to session["id"].asInt, "title" to session["title"].asString, "streamKey" to session["streamKey"].asString))
        }

        server.route("POST", "live/session/{id}/join") { r ->
            val user = r.requireUser()
            val session = session(server, r.intParam("id"))
            if (session["status"].asString == "ended") throw ApiError(400, "This live class has ended")
            val tutor = user["id"].asInt == session["tutorId"].asInt
            event(session, user["id"].asInt, "join")
            val id = session["id"].asInt
            mapOf("data" to mapOf(
                "hlsUrl" to if (session["status"].asString == "live") session["hlsUrl"]?.asString else null,
                "streamKey" to session["streamKey"].asString,
                "token" to "room$id:${if (tutor) "tutor" else "student"}:${user["id"].asInt}",
                "meetingUrl" to "https://meet.valmera.test/room$id",
                "rejoinDelay" to 5,
                "allowHandraise" to session["allowHandraise"].asBoolean,
                "hasRecording" to mapOf("video" to session["recordVideo"].asBoolean, "hls" to true)
            ))
        }

        server.route("POST", "live/session/{id}/start") { r ->
            val user = r.requireUser()
            val session = session(server, r.intParam("id"))
            requireTutorOf(user, session)
            if (session["status"].asString == "ended") throw ApiError(400, "This live class has ended")
            session.addProperty("status", "live")
            session.addProperty("hlsUrl", "${server.url}hls/room${session["id"].asInt}/index.m3u8")
            event(session, user["id"].asInt, "start")
            mapOf("message" to "success")
        }

        server.route("POST", "live/session/{id}/end") { r ->
            val user = r.requireUser()
            val session = session(server, r.intParam("id"))
            requireTutorOf(user, session)
            session.addProperty("status", "ended")
            event(session, user["id"].asInt, "end")
            mapOf("data" to mapOf("shareabilityDialog" to null), "message" to "Live class ended")
        }

        server.route("POST", "live/session/{id}/leave") { r ->
            val user = r.requireUser()
            val session = session(server, r.intParam("id"))
            event(session, user["id"].asInt, "leave:" + (r.body["reason"]?.asString ?: ""))
            mapOf("message" to "success")
        }

        server.route("GET", "live/session/{id}/stream") { r ->
            r.requireUser()
            val session = session(server, r.intParam("id"))
            if (session["status"].asString != "live") throw ApiError(400, "The class is not live")
            mapOf("data" to (session["hlsUrl"]?.asString ?: r.query["url"]))
        }

        // A live class's room stream, as the online player's HLS is served (OfflineRoutes)
        server.route("GET", "hls/room{id}/{file}") { r ->
            if (session(server, r.intParam("id"))["status"].asString != "live") throw ApiError(404, "The class is not live")
            if (r.param("file") == "index.m3u8") OfflineRoutes.playlist() else OfflineRoutes.silentMp3(30)
        }

        server.route("POST", "live/session/{id}/poll") { r ->
            val user = r.requireUser()
            val session = session(server, r.intParam("id"))
            requireTutorOf(user, session)
            val options = JsonParser.parseString(r.body["options"]?.asString ?: "[]").asJsonArray
            val poll = JsonObject().apply {
                addProperty("id", server.nextId("livePolls"))
                addProperty("sessionId", session["id"].asInt)
                addProperty("question", r.body["question"]?.asString ?: "")
                addProperty("duration", r.body["duration"]?.asString?.toIntOrNull() ?: 60)
                add("options", options)
                add("answers", JsonObject())
            }
            server.array("livePolls").add(poll)
            mapOf("data" to poll)
        }

        server.route("POST", "live/session/{id}/poll/answer") { r ->
            val user = r.requireUser()
            val pollId = r.body["pollId"]?.asString?.toIntOrNull() ?: throw ApiError(400, "Missing pollId")
            val poll = server.list("livePolls").firstOrNull { it["id"].asInt == pollId } ?: throw ApiError(404, "Poll not found")
            val index = r.body["optionIndex"]?.asString ?: throw ApiError(400, "Missing optionIndex")
            if (poll.getAsJsonArray("options").size() <= (index.toIntOrNull() ?: -1)) throw ApiError(400, "No such option")
            // One answer per student: a second one replaces the first.
            poll.getAsJsonObject("answers").addProperty(user["id"].asString, index)
            mapOf("message" to "success", "count" to poll.getAsJsonObject("answers").size())
        }

        server.route("GET", "live/session/{id}/poll/{pollId}/result") { r ->
            r.requireUser()
            val poll = server.list("livePolls").firstOrNull { it["id"].asInt == r.intParam("pollId") } ?: throw ApiError(404, "Poll not found")
            val answers = poll.getAsJsonObject("answers").entrySet().map { it.value.asString }
            val total = answers.size
            mapOf("options" to (0 until poll.getAsJsonArray("options").size()).map { i ->
                mapOf("index" to i.toString(), "percent" to if (total == 0) 0.0 else answers.count { it == i.toString() } * 100.0 / total)
            })
        }

        server.route("POST", "live/session/{id}/handraise") { r ->
            val user = r.requireUser()
            val session = session(server, r.intParam("id"))
            if (!session["allowHandraise"].asBoolean) throw ApiError(400, "Hand raise is off for this class")
            val raised = r.body["raised"]?.asString == "true"
            val raises = session.getAsJsonObject("handRaises") ?: JsonObject().also { session.add("handRaises", it) }
            if (raised) raises.addProperty(user["id"].asString, "HR_REQ") else raises.remove(user["id"].asString)
            event(session, user["id"].asInt, if (raised) "handraise" else "handraise_withdrawn")
            mapOf("message" to "success")
        }
    }
}
