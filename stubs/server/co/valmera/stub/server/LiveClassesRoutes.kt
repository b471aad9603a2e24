/*
 * Backend stand-in (see BackendServer): scheduling live classes. The tutor's live hours (the
 * tutorCredits.live that the recharge grows), publishing a class (create, or reschedule one of
 * the tutor's sessions) into the liveSessions that LiveRoutes serves, deleting one, and the
 * courses a multi-course class can be for. Going live needs live hours left. A batch's live data
 * carries the batch's promo card (liveCardPromo) where it has one.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object LiveClassesRoutes : Routes {
    private const val MULTIPLE_COURSE = 3
    private const val PAGE_SIZE = 10

    private fun requireTutor(r: Request): JsonObject {
        val user = r.requireUser()
        if (user["role"].asString != "tutor") throw ApiError(403, "Only a tutor may do this")
        return user
    }

    private fun hoursLeft(server: BackendServer): Int =
        server.state.getAsJsonObject("tutorCredits").getAsJsonObject("live")["hoursLeft"].asInt

    private fun settings(server: BackendServer): JsonObject = server.state.getAsJsonObject("liveClassSettings")

    /** Students of the course: its subscriptions. */
    private fun subscribers(server: BackendServer, courseId: Int) = server.list("storeSubscriptions").count { it["courseId"].asInt == courseId }

    /** Students of a batch: its members whose target is students. */
    private fun batchStudents(server: BackendServer, batch: JsonObject) =
        server.list("batchMembers").count { it["key"].asString == batch["code"].asString && it["target"].asString == "students" }

    private fun batch(server: BackendServer, id: Int) = server.list("tutorBatches").firstOrNull { it["id"].asInt == id }

    private fun course(server: BackendServer, id: Int) = server.list("storeCourses").firstOrNull { it["id"].asInt == id }

    private fun courseJson(server: BackendServer, course: JsonObject) = JsonObject().apply {
        addProperty("id", course["id"].asInt)
        addProperty("name", course["name"].asString)
        addProperty("subscribers", subscribers(server, course["id"].asInt))
    }

    override fun register(server: BackendServer) {
        server.route("GET", "live/classes/data") { r ->
            requireTutor(r)
            val entityId = r.query["entityId"]?.toIntOrNull() ?: -1
            val type = r.query["type"]?.toIntOrNull() ?: -1
            val left = hoursLeft(server)
            val allotted = maxOf(settings(server)["hoursAlloted"].asInt, left)
            val batch = if (type == 1) batch(server, entityId) else null
            val course = if (type != 1) course(server, entityId) else null
            mapOf("data" to mapOf(
                "durationAlloted" to "$allotted hrs",
                "durationLeft" to "$left hrs",
                "percentage" to if (allotted == 0) 0 else left * 100 / allotted,
                "rechargeMessage" to if (left <= 0) settings(server)["noHoursMessage"].asString else "",
                "maxStudents" to (batch?.let { batchStudents(server, it) } ?: course?.let { subscribers(server, it["id"].asInt) }),
                "liveCardPromo" to batch?.get("liveCardPromo")
            ))
        }

        server.route("POST", "live/classes") { r ->
            val user = requireTutor(r)
            val b = r.body
            val sessionId = b["sessionId"]?.asInt ?: -1
            val message = settings(server)["noHoursMessage"].asString
            if (hoursLeft(server) <= 0) {
                val refused = mapOf("isLiveClassEliglible" to 0, "showRechargeButton" to 1)
                return@route mapOf("message" to message, "data" to refused + mapOf("session" to refused, "message" to message))
            }
            val title = b["title"]?.asString?.trim().orEmpty()
            if (title.isEmpty()) throw ApiError(400, "Enter a title")
            val isSchedule = b["isSchedule"]?.asInt ?: 0
            val scheduleTime = b["scheduleTime"]?.takeUnless { it.isJsonNull }?.asLong
            if (isSchedule == 1 && (scheduleTime == null || scheduleTime < System.currentTimeMillis())) {
                throw ApiError(400, "Class time should be after the current time")
            }
            val type = b["type"]?.asInt ?: -1
            val courseIds = b["courseIds"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }
            if (type == MULTIPLE_COURSE && courseIds.isNullOrEmpty()) throw ApiError(400, "Select at least one course")
            val courses = JsonArray().apply {
                courseIds?.forEach { id -> add(courseJson(server, course(server, id) ?: throw ApiError(400, "No such course $id"))) }
            }
            val session = if (sessionId != -1) {
                server.list("liveSessions").firstOrNull { it["id"].asInt == sessionId && it["tutorId"].asInt == user["id"].asInt }
                    ?: throw ApiError(404, "Live class not found")
            } else JsonObject().also {
                val id = server.nextId("liveSessions")
                val entityId = b["entityId"]?.asInt ?: -1
                it.addProperty("id", id)
                it.addProperty("tutorId", user["id"].asInt)
                it.addProperty("entityId", entityId)
                it.addProperty("type", type)
                it.addProperty("batchCode", if (type == 1) batch(server, entityId)?.get("code")?.asString.orEmpty() else "")
                it.addProperty("expectedDuration", 3600)
                it.addProperty("isLocalLogEnabled", false)
                it.addProperty("streamKey", "live-$id")
                it.addProperty("status", "scheduled")
                it.addProperty("allowHandraise", true)
                it.addProperty("recordVideo", false)
                server.array("liveSessions").add(it)
            }
            session.addProperty("title", title)
            session.addProperty("isSchedule", isSchedule)
            session.addProperty("scheduleTime", scheduleTime)
            session.addProperty("isWeb", b["isWeb"]?.asInt ?: 0)
            session.addProperty("showVideoOnWeb", b["showVideoOnWeb"]?.asInt ?: 0)
            b["expectedDuration"]?.let { session.addProperty("expectedDuration", it.asLong) }
            if (courseIds != null) {
                session.add("courses", courses)
                session.addProperty("expectedStudents", courses.sumOf { it.asJsonObject["subscribers"].asInt })
            }
            val id = session["id"].asInt
            if (b["sendSms"]?.asInt == 1) server.log("SMS to the students of live class $id: $title")
            val data = mutableMapOf<String, Any?>(
                "isLiveClassEliglible" to 1, "showRechargeButton" to 0, "liveSessionId" to id, "title" to title,
                "tutorName" to user["name"].asString, "expectedDuration" to session["expectedDuration"].asLong,
                "entityType" to session["type"].asInt, "entityId" to session["entityId"]?.asInt, "batchCode" to session["batchCode"]?.asString,
                "session" to mapOf("isLiveClassEliglible" to 1, "showRechargeButton" to 0, "liveSessionId" to id),
                "message" to "success"
            )
            if (b["isAgora"]?.asInt == 1) data += mapOf(
                "uid" to user["id"].asInt, "channelName" to "room$id", "appId" to "valmera-live",
                "agoraId" to "room$id:tutor:${user["id"].asInt}", "chatId" to "chat:room$id:${user["id"].asInt}"
            )
            mapOf("message" to "success", "data" to data)
        }

        server.route("DELETE", "live/classes/{id}") { r ->
            val user = requireTutor(r)
            val session = server.list("liveSessions").firstOrNull { it["id"].asInt == r.intParam("id") } ?: throw ApiError(404, "Live class not found")
            if (session["tutorId"].asInt != user["id"].asInt) throw ApiError(403, "Only the tutor of this class can do that")
            if (session["status"].asString == "live") throw ApiError(400, "The class is live")
            server.array("liveSessions").remove(session)
            mapOf("message" to "Live class deleted")
        }

        server.route("GET", "live/classes/courses") { r ->
            val user = requireTutor(r)
            val page = r.query["page"]?.toIntOrNull() ?: 1
            val search = r.query["search"]?.trim()?.lowercase().orEmpty()
            val selected = r.query["selected"].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
            val own = server.list("storeCourses").filter { it["tutorId"].asInt == user["id"].asInt && it["name"].asString.lowercase().contains(search) }
            // the picked courses first, in the order sent
            val ordered = selected.mapNotNull { id -> own.firstOrNull { it["id"].asInt == id } } + own.filter { it["id"].asInt !in selected }
            val items = ordered.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map {
                mapOf("name" to it["name"].asString, "courseId" to it["id"].asInt, "subscribers" to subscribers(server, it["id"].asInt),
                    "selected" to if (it["id"].asInt in selected) 1 else 0)
            }
            mapOf("data" to mapOf("liveCourseListModel" to items, "hasMore" to (ordered.size > page * PAGE_SIZE)))
        }
    }
}
