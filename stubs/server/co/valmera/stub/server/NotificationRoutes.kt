/*
 * Backend stand-in (see BackendServer): custom notifications. A tutor sends one to batches and
 * courses (their students receive it), now or scheduled; lists by kind for the signed-in user;
 * edits a scheduled one; deletes one of their own; counts a text's SMS units.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NotificationRoutes : Routes {

    private const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    override fun register(server: BackendServer) {
        server.route("GET", "notifications") { r ->
            val user = r.requireUser()
            val userId = user["id"].asInt
            val all = server.list("notifications")
            val mine = all.filter { it["createdBy"].asInt == userId }
            val items = when (r.query["type"]) {
                "SENT" -> mine.filter { !isScheduled(it) }
                "SCHEDULED" -> mine.filter { isScheduled(it) }
                else -> all.filter { n -> !isScheduled(n) && n.getAsJsonArray("recipientIds").any { it.asInt == userId } }
            }
            mapOf("data" to items.sortedByDescending { it["createdAt"].asString }, "scheduledCount" to mine.count { isScheduled(it) })
        }

        server.route("GET", "notifications/recipients") { r ->
            val tutorId = requireTutor(r)
            fun groups(key: String) = server.list(key).filter { it["tutorId"].asInt == tutorId }
                .map { mapOf("value" to it["id"].asInt, "name" to it["name"].asString) }
            mapOf("batches" to groups("notifBatches"), "courses" to groups("notifCourses"))
        }

        server.route("POST", "notifications") { r ->
            val tutorId = requireTutor(r)
            val body = r.body
            val title = body["notificationType"]?.asString?.trim() ?: ""
            if (title.length < 3) throw ApiError(400, "Enter a title of at least 3 characters")
            val recipients = recipientIds(server, tutorId, body)
            if (recipients.isEmpty()) throw ApiError(400, "Select at least one recipient")
            val scheduledAt = checkedSchedule(body)
            val now = format(Date())
            val notification = JsonObject().apply {
                addProperty("_id", "n" + ((server.list("notifications").maxOfOrNull { it["_id"].asString.drop(1).toInt() } ?: 0) + 1))
                addProperty("type", title)
                addProperty("message", body["notificationText"]?.asString ?: "")
                addProperty("sendSMS", body["sendSMS"]?.asInt ?: 0)
                addProperty("deeplinkForEdit", body["deeplinkForEdit"]?.asString)
                addProperty("scheduledAt", scheduledAt)
                addProperty("imageUrl", body["imageUrl"]?.asString)
                addProperty("imageName", body["imageName"]?.asString)
                addProperty("recipients", body["recipients"]?.asString ?: "")
                add("recipientIds", JsonArray().also { a -> recipients.forEach { a.add(it) } })
                addProperty("createdBy", r.requireUser()["id"].asInt)
                addProperty("tutorName", r.requireUser()["name"].asString)
                addProperty("createdAt", now)
                addProperty("notificationDate", scheduledAt.ifEmpty { now })
            }
            server.array("notifications").add(notification)
            if (notification["sendSMS"].asInt == 1) sendSms(server, notification)
            notification
        }

        server.route("PUT", "notifications/{id}") { r ->
            val notification = own(server, r, "You can't edit this notification")
            if (!isScheduled(notification)) throw ApiError(400, "A sent notification can't be edited")
            val body = r.body
            val title = body["notificationType"]?.asString?.trim() ?: ""
            if (title.length < 3) throw ApiError(400, "Enter a title of at least 3 characters")
            val scheduledAt = checkedSchedule(body)
            notification.addProperty("type", title)
            notification.addProperty("message", body["notificationText"]?.asString ?: "")
            notification.addProperty("sendSMS", body["sendSMS"]?.asInt ?: 0)
            body["deeplinkForEdit"]?.let { notification.add("deeplinkForEdit", it) }
            notification.addProperty("scheduledAt", scheduledAt)
            notification.addProperty("imageUrl", body["imageUrl"]?.asString)
            notification.addProperty("imageName", body["imageName"]?.asString)
            notification.addProperty("notificationDate", scheduledAt.ifEmpty { format(Date()) })
            if (scheduledAt.isEmpty() && notification["sendSMS"].asInt == 1) sendSms(server, notification)
            notification
        }

        server.route("DELETE", "notifications/{id}") { r ->
            val notification = own(server, r, "You can't delete this notification")
            server.array("notifications").remove(notification)
            mapOf("message" to "Notification deleted")
        }

        server.route("GET", "sms/count") { r ->
            r.requireUser()
            val length = (r.query["text"] ?: "").length
            val units = if (length <= 160) 1 else (length + 152) / 153
            val perUnit = if (units == 1) 160 else 153
            val used = length - (units - 1) * perUnit
            mapOf(
                "smsLength" to units,
                "smsPercentage" to used * 100f / perUnit,
                "infoMessageList" to listOf("One SMS unit holds 160 characters.", "A longer text takes one unit for each 153 characters, for every recipient.")
            )
        }
    }

    private fun requireTutor(r: Request): Int {
        val user = r.requireUser()
        if (user["role"].asString != "tutor") throw ApiError(403, "Only tutors can send notifications")
        return user["id"].asInt
    }

    private fun own(server: BackendServer, r: Request, refusal: String): JsonObject {
        val notification = server.list("notifications").firstOrNull { it["_id"].asString == r.param("id") }
            ?: throw ApiError(404, "No such notification")
        if (notification["createdBy"].asInt != r.requireUser()["id"].asInt) throw ApiError(403, refusal)
        return notification
    }

    /** The students that the body's batches and courses (all of them, when asked) reach. */
    private fun recipientIds(server: BackendServer, tutorId: Int, body: JsonObject): Set<Int> {
        fun ids(key: String) = body.getAsJsonArray(key)?.map { it.asInt }?.toSet() ?: emptySet()
        fun students(stateKey: String, all: Boolean, picked: Set<Int>, unpicked: Set<Int>) = server.list(stateKey)
            .filter { it["tutorId"].asInt == tutorId }
            .filter { g -> val id = g["id"].asInt; if (all) id !in unpicked else id in picked }
            .flatMap { g -> g.getAsJsonArray("studentIds").map { it.asInt } }
        fun flag(key: String) = body[key]?.takeIf { !it.isJsonNull }?.asInt == 1
        return (students("notifBatches", flag("allBatches"), ids("batchIdArr"), ids("unselectedBatchIdArr")) +
            students("notifCourses", flag("allCourses"), ids("courseIdArr"), ids("unselectCourseIdArr"))).toSet()
    }

    private fun checkedSchedule(body: JsonObject): String {
        val scheduledAt = body["scheduledAt"]?.takeIf { !it.isJsonNull }?.asString ?: ""
        if (scheduledAt.isNotEmpty()) {
            val time = parse(scheduledAt) ?: throw ApiError(400, "Invalid schedule time")
            if (time.before(Date())) throw ApiError(400, "The notification time should be after the current time")
        }
        return scheduledAt
    }

    private fun isScheduled(n: JsonObject): Boolean =
        n["scheduledAt"]?.takeIf { !it.isJsonNull }?.asString?.let { parse(it) }?.after(Date()) ?: false

    private fun sendSms(server: BackendServer, n: JsonObject) = n.getAsJsonArray("recipientIds").forEach { id ->
        server.user(id.asInt)?.let { server.log("SMS to ${it["mobile"].asString}: ${n["type"].asString} - ${n["message"].asString}") }
    }

    private fun format(date: Date) = SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).format(date)

    private fun parse(text: String): Date? = runCatching { SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).parse(text) }.getOrNull()
}
