/*
 * Backend stand-in (see BackendServer): homework of a tutor's batches. A student's submission as
 * the tutor reviews it (answers, dates, status, remarks and remark files), saving the review, and
 * reminding a student who has not submitted.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object HomeworkRoutes : Routes {

    private val STATUS_COLORS = mapOf(
        "pending" to "#FFA000", "not submitted" to "#9E9E9E", "submitted" to "#2196F3",
        "approved" to "#43A047", "rejected" to "#E53935"
    )
    private val REVIEW_STATUSES = setOf("submitted", "approved", "rejected")
    private const val MAX_REMARK_FILES = 20

    override fun register(server: BackendServer) {
        server.route("GET", "tutor/batches/{batchId}/homework/{hwId}/students/{studentHwId}") { r ->
            val (homework, submission) = find(server, r)
            detail(server, homework, submission)
        }
        server.route("PUT", "tutor/batches/{batchId}/homework/{hwId}/students/{studentHwId}") { r ->
            val (homework, submission) = find(server, r)
            val status = r.body["status"]?.asString?.lowercase() ?: ""
            if (status !in REVIEW_STATUSES) throw ApiError(400, "Pick a status: submitted, approved or rejected")
            if (submission["status"].asString == "pending" && homework["showOnPendingState"]?.asInt != 1)
                throw ApiError(400, "The student has not submitted yet")
            val sent = r.body.getAsJsonArray("remarkAttachments") ?: JsonArray()
            if (sent.size() > MAX_REMARK_FILES) throw ApiError(400, "You can't add more than $MAX_REMARK_FILES files")
            val current = submission.getAsJsonArray("remarkAttachments").map { it.asJsonObject }
            var nextId = (server.list("homework").flatMap { h -> h.getAsJsonArray("students").map { it.asJsonObject } }
                .flatMap { s -> s.getAsJsonArray("remarkAttachments").map { it.asJsonObject["id"].asInt } }.maxOrNull() ?: 0) + 1
            val kept = JsonArray()
            sent.map { it.asJsonObject }.forEach { a ->
                val url = a["attachment"]?.takeUnless { it.isJsonNull }?.asString
                if (url.isNullOrBlank()) throw ApiError(400, "An attachment has no file")
                val id = a["id"]?.asInt
                if (id != null && current.none { it["id"].asInt == id }) throw ApiError(400, "Unknown attachment $id")
                kept.add(JsonObject().apply {
                    addProperty("id", id ?: nextId++)
                    addProperty("url", url)
                    addProperty("fileName", a["filename"]?.takeUnless { it.isJsonNull }?.asString ?: url.substringAfterLast('/'))
                })
            }
            submission.addProperty("status", status)
            submission.addProperty("tutorRemarks", r.body["remarks"]?.asString ?: "")
            submission.add("remarkAttachments", kept)
            if (r.body["sendSMS"]?.asBoolean == true) {
                val student = server.user(submission["studentId"].asInt)
                server.log("SMS to ${student?.get("mobile")?.asString}: your assignment \"${homework["title"].asString}\" is $status")
            }
            detail(server, homework, submission)
        }
        server.route("POST", "tutor/batches/{batchId}/homework/{hwId}/students/{studentHwId}/remind") { r ->
            val (homework, submission) = find(server, r)
            if (submission["status"].asString != "pending") throw ApiError(400, "Only a pending submission can be reminded")
            submission.addProperty("reminders", (submission["reminders"]?.asInt ?: 0) + 1)
            val student = server.user(submission["studentId"].asInt)
            server.log("SMS to ${student?.get("mobile")?.asString}: please submit \"${homework["title"].asString}\"")
            JsonObject().apply { addProperty("message", "Reminder sent") }
        }
    }

    /** The homework and the submission that the path names, in a batch the signed-in tutor teaches. */
    private fun find(server: BackendServer, r: Request): Pair<JsonObject, JsonObject> {
        val user = r.requireUser()
        if (user["role"].asString != "tutor") throw ApiError(403, "Only a tutor may do this")
        val batch = server.list("tutorBatches").firstOrNull { it["id"].asInt == r.intParam("batchId") }
            ?: throw ApiError(404, "Batch not found")
        val uid = user["id"].asInt
        if (batch["ownerId"].asInt != uid && batch.getAsJsonArray("facultyIds").none { it.asInt == uid })
            throw ApiError(403, "This batch is not yours")
        val homework = server.list("homework").firstOrNull { it["id"].asInt == r.intParam("hwId") && it["batchId"].asInt == batch["id"].asInt }
            ?: throw ApiError(404, "Homework not found")
        val submission = homework.getAsJsonArray("students").map { it.asJsonObject }.firstOrNull { it["id"].asInt == r.intParam("studentHwId") }
            ?: throw ApiError(404, "Submission not found")
        return homework to submission
    }

    private fun detail(server: BackendServer, homework: JsonObject, submission: JsonObject): JsonObject {
        val student = server.user(submission["studentId"].asInt)
        val status = submission["status"].asString
        return JsonObject().apply {
            add("imageUrl", student?.get("imageUrl"))
            add("studentName", student?.get("name"))
            add("answers", submission.getAsJsonArray("answers").deepCopy())
            add("submittedOn", submission["submittedOn"]?.takeUnless { it.isJsonNull }?.let { com.google.gson.JsonPrimitive(it.asLong.toString()) })
            addProperty("submissionDate", homework["submissionDate"].asLong.toString())
            add("tutorRemarks", submission["tutorRemarks"])
            addProperty("status", status)
            addProperty("statusColor", STATUS_COLORS[status] ?: "#757575")
            addProperty("statusValueToShow", status.replaceFirstChar { it.uppercase() })
            addProperty("showOnPendingState", homework["showOnPendingState"]?.asInt ?: 0)
            add("remarksAttachments", submission.getAsJsonArray("remarkAttachments").deepCopy())
        }
    }
}
