/*
 * Backend stand-in (see BackendServer): the tutor's tools. A batch's subjects and faculties, its
 * timetable (create, update), the org's SMS credits and live-stream hours with their recharge, and
 * the marketing posters' share count.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object TutorRoutes : Routes {
    override fun register(server: BackendServer) {
        server.route("GET", "tutor/batches/{code}/data") { r ->
            r.requireUser()
            val batch = batchByCode(server, r.param("code"))
            JsonObject().apply {
                add("subjects", batch["subjects"])
                add("faculties", faculties(server, batch))
            }
        }
        server.route("POST", "tutor/batches/{batchId}/timetable") { r ->
            requireTutor(r)
            val batch = batchById(server, r.intParam("batchId"))
            val subject = named(batch.getAsJsonArray("subjects"), r.body["subjectId"]?.asInt, "subject")
            val faculty = named(faculties(server, batch), r.body["facultyId"]?.asInt, "faculty")
            val classes = r.body.getAsJsonArray("classes") ?: throw ApiError(400, "No classes")
            if (classes.size() == 0) throw ApiError(400, "No classes")
            val made = JsonArray()
            classes.map { it.asJsonObject }.forEach { c ->
                val start = c["start"]?.asString ?: ""
                val end = c["end"]?.asString ?: ""
                checkTimes(start, end)
                val timing = JsonObject().apply {
                    addProperty("id", server.nextId("timetable"))
                    addProperty("batchId", batch["id"].asInt)
                    addProperty("day", c["day"].asInt)
                    addProperty("subjectId", subject["id"].asInt)
                    addProperty("subjectName", subject["name"].asString)
                    addProperty("facultyId", faculty["id"].asInt)
                    addProperty("facultyName", faculty["name"].asString)
                    addProperty("start", start)
                    addProperty("end", end)
                }
                server.array("timetable").add(timing)
                made.add(timing)
            }
            made
        }
        server.route("PUT", "tutor/batches/{batchId}/timetable/{id}") { r ->
            requireTutor(r)
            val batch = batchById(server, r.intParam("batchId"))
            val timing = server.list("timetable").firstOrNull { it["id"].asInt == r.intParam("id") && it["batchId"].asInt == batch["id"].asInt }
                ?: throw ApiError(404, "Class not found")
            val subject = named(batch.getAsJsonArray("subjects"), r.body["subjectId"]?.asInt, "subject")
            val faculty = named(faculties(server, batch), r.body["facultyId"]?.asInt, "faculty")
            val start = r.body["start"]?.asString ?: ""
            val end = r.body["end"]?.asString ?: ""
            checkTimes(start, end)
            timing.addProperty("subjectId", subject["id"].asInt)
            timing.addProperty("subjectName", subject["name"].asString)
            timing.addProperty("facultyId", faculty["id"].asInt)
            timing.addProperty("facultyName", faculty["name"].asString)
            timing.addProperty("start", start)
            timing.addProperty("end", end)
            timing
        }
        server.route("GET", "tutor/sms/details") { r ->
            requireTutor(r)
            JsonObject().apply { add("data", credits(server, "sms").deepCopy()) }
        }
        server.route("GET", "tutor/live/details") { r ->
            requireTutor(r)
            val live = credits(server, "live")
            JsonObject().apply {
                add("data", live.deepCopy().apply { addProperty("durationLeft", "${live["hoursLeft"].asInt} hrs") })
            }
        }
        server.route("POST", "tutor/posters/{id}/shared") { r ->
            requireTutor(r)
            val poster = server.list("posters").firstOrNull { it["id"].asInt == r.intParam("id") } ?: throw ApiError(404, "Poster not found")
            poster.addProperty("sharedCount", (poster["sharedCount"]?.asInt ?: 0) + 1)
            JsonObject().apply { addProperty("sharedCount", poster["sharedCount"].asInt) }
        }
        server.route("POST", "tutor/sms/recharge") { r -> recharge(server, r, "sms", "smsLeft") }
        server.route("POST", "tutor/live/recharge") { r -> recharge(server, r, "live", "hoursLeft") }
    }

    /** Credits grow only for a paid payment of the checkout, of this amount, used once. */
    private fun recharge(server: BackendServer, r: Request, kind: String, field: String): Any {
        val user = requireTutor(r)
        val paymentId = r.body["paymentId"]?.asString ?: throw ApiError(400, "Missing payment")
        val units = r.body["units"]?.asLong ?: 0L
        val amount = r.body["amount"]?.asLong ?: 0L
        if (units <= 0) throw ApiError(400, "Invalid units")
        consumePayment(server, paymentId, amount, user["id"].asInt)
        val credits = credits(server, kind)
        credits.addProperty(field, credits[field].asLong + units)
        server.array("creditRecharges").add(JsonObject().apply {
            addProperty("kind", kind)
            addProperty("paymentId", paymentId)
            addProperty("units", units)
            addProperty("amount", amount)
        })
        return JsonObject().apply { addProperty("message", "Recharged $units") }
    }

    /** A paid checkout payment of [userId] for [amount], not used before; marks it used. */
    private fun consumePayment(server: BackendServer, paymentId: String, amount: Long, userId: Int) {
        val payment = server.list("payments").firstOrNull { it["id"].asString == paymentId }
        if (payment == null || payment["status"]?.asString != "paid" || payment["userId"]?.asInt != userId) throw ApiError(402, "Payment not received")
        if (payment["amount"].asLong != amount) throw ApiError(400, "Payment amount does not match")
        if (payment["used"]?.asBoolean == true) throw ApiError(409, "Payment already used")
        payment.addProperty("used", true)
    }

    private fun requireTutor(r: Request): JsonObject {
        val user = r.requireUser()
        if (user["role"].asString != "tutor") throw ApiError(403, "Only a tutor may do this")
        return user
    }

    private fun credits(server: BackendServer, kind: String): JsonObject =
        server.state.getAsJsonObject("tutorCredits").getAsJsonObject(kind)

    private fun batchByCode(server: BackendServer, code: String): JsonObject =
        server.list("tutorBatches").firstOrNull { it["code"].asString == code } ?: throw ApiError(404, "Batch not found")

    private fun batchById(server: BackendServer, id: Int): JsonObject =
        server.list("tutorBatches").firstOrNull { it["id"].asInt == id } ?: throw ApiError(404, "Batch not found")

    /** The batch's faculties: the users its facultyIds name. */
    private fun faculties(server: BackendServer, batch: JsonObject): JsonArray = JsonArray().apply {
        batch.getAsJsonArray("facultyIds").forEach { id ->
            server.user(id.asInt)?.let { u -> add(JsonObject().apply { addProperty("id", u["id"].asInt); add("name", u["name"]) }) }
        }
    }

    private fun named(items: JsonArray, id: Int?, what: String): JsonObject =
        items.map { it.asJsonObject }.firstOrNull { it["id"].asInt == id } ?: throw ApiError(400, "Select a $what of this batch")

    private fun checkTimes(start: String, end: String) {
        val pattern = Regex("^\\d{2}:\\d{2}:\\d{2}$")
        if (!pattern.matches(start) || !pattern.matches(end) || end <= start) throw ApiError(400, "End time should be after start time")
    }
}
