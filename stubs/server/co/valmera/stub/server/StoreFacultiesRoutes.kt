/*
 * Backend stand-in (see BackendServer): a store course's faculties and a student's test stats.
 * Faculties are the course's members in "batchMembers" (target "course_faculty", key
 * "course:<id>"), where adding from contacts puts them too; the recommendations are the other
 * faculties of the tutor's batches and courses. Test stats are computed from "storeTests"
 * attempts: marks, grade, average, time, rank among the first (or latest) attempts.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object StoreFacultiesRoutes : Routes {
    override fun register(server: BackendServer) {
        server.route("GET", "store/courses/{courseId}/faculties") { r ->
            val user = tutor(r)
            val course = course(server, r.intParam("courseId"))
            val key = "course:" + course["id"].asInt
            val search = r.query["search"]?.lowercase()
            val offset = r.query["offset"]?.toIntOrNull() ?: 0
            val limit = r.query["limit"]?.toIntOrNull() ?: 10
            val all = faculties(server, key)
            val found = all.filter { search == null || it["name"].asString.lowercase().contains(search) }
            val mobiles = all.map { it["mobile"].asString }.toSet() + user["mobile"].asString
            JsonObject().apply {
                add("facultiesModel", JsonObject().apply {
                    addProperty("text", "Faculties of ${course["name"].asString} (${all.size})")
                    add("facultiesInfoList", JsonArray().apply {
                        found.drop(offset).take(limit).forEach { f ->
                            add(JsonObject().apply { add("id", f["id"]); add("name", f["name"]); add("mobile", f["mobile"]) })
                        }
                    })
                })
                add("facultyPermissionModel", server.state["storeFacultyPermissions"])
                add("recommendedFacultiesList", JsonArray().apply {
                    server.list("batchMembers").filter { it["target"].asString in FACULTY_TARGETS && it["mobile"].asString !in mobiles }
                        .distinctBy { it["mobile"].asString }
                        .forEach { f -> add(JsonObject().apply { add("name", f["name"]); add("mobile", f["mobile"]) }) }
                })
                addProperty("hasMore", if (offset + limit < found.size) 1 else 0)
            }
        }

        server.route("PUT", "store/courses/{courseId}/faculties") { r ->
            tutor(r)
            val key = "course:" + course(server, r.intParam("courseId"))["id"].asInt
            val updates = r.body["faculties"]?.asJsonArray?.map { it.asJsonObject }.orEmpty()
            if (updates.isEmpty()) throw ApiError(400, "Select a faculty")
            val members = server.array("batchMembers")
            updates.forEach { u ->
                val faculty = faculties(server, key).firstOrNull { it["id"].asInt == u["id"].asInt }
                    ?: throw ApiError(404, "Faculty not found")
                if (u["status"].asInt == 0) {
                    members.remove(faculty)
                    server.log("removed ${faculty["name"].asString} from course_faculty $key")
                }
            }
            JsonObject().apply { addProperty("message", if (updates.size == 1) "Faculty removed" else "${updates.size} faculties removed") }
        }

        server.route("GET", "store/courses/{courseId}/tests/{batchTestId}/stats") { r ->
            val user = r.requireUser()
            val test = server.list("storeTests").firstOrNull {
                it["courseId"].asInt == r.intParam("courseId") && it["testId"].asString == r.param("batchTestId") &&
                    (r.query["contentId"] == null || it["contentId"].asInt == r.query["contentId"]!!.toInt())
            } ?: throw ApiError(404, "Test not found")
            val attempts = test.getAsJsonArray("attempts").map { it.asJsonObject }
            val mine = attempts.filter { it["userId"].asInt == user["id"].asInt }.sortedBy { it["attemptNo"].asInt }
            if (mine.isEmpty()) throw ApiError(404, "You have not attempted this test yet")
            val firsts = attempts.groupBy { it["userId"].asInt }.values.map { a -> a.minByOrNull { it["attemptNo"].asInt }!! }
            val lasts = attempts.groupBy { it["userId"].asInt }.values.map { a -> a.maxByOrNull { it["attemptNo"].asInt }!! }
            val evaluated = mine.first()["evaluated"].asBoolean
            JsonObject().apply {
                addProperty("resultLabel", if (evaluated) "Result published" else "Awaiting evaluation")
                add("firstAttempt", stats(test, mine.first(), firsts))
                if (mine.size > 1) add("lastAttempt", stats(test, mine.last(), lasts))
            }
        }
    }

    private val FACULTY_TARGETS = setOf("faculty", "course_faculty")

    private fun tutor(r: Request): JsonObject =
        r.requireUser().also { if (it["role"].asString != "tutor") throw ApiError(403, "Only a tutor may do this") }

    private fun course(server: BackendServer, id: Int): JsonObject =
        server.list("storeCourses").firstOrNull { it["id"].asInt == id } ?: throw ApiError(404, "Course not found")

    private fun faculties(server: BackendServer, key: String) =
        server.list("batchMembers").filter { it["target"].asString == "course_faculty" && it["key"].asString == key }

    /** One attempt's stats against [others], the same attempt (first or latest) of every student. */
    private fun stats(test: JsonObject, attempt: JsonObject, others: List<JsonObject>): JsonObject {
        val max = test["maxMarks"].asDouble
        val evaluated = attempt["evaluated"].asBoolean
        val scored = others.filter { it["evaluated"].asBoolean && !it["scoredMarks"].isJsonNull }
        val marks = attempt["scoredMarks"].takeIf { evaluated && !it.isJsonNull }?.asDouble
        return JsonObject().apply {
            addProperty("isEvaluated", evaluated)
            addProperty("maxMarks", max)
            addProperty("scoredMarks", marks)
            addProperty("studentObtainedGrade", marks?.let { grade(it * 100 / max) })
            addProperty("avgMarks", scored.map { it["scoredMarks"].asDouble }.takeIf { it.isNotEmpty() }?.average())
            addProperty("maxScoredMarks", scored.maxOfOrNull { it["scoredMarks"].asDouble })
            addProperty("studentTimeTaken", duration(attempt["timeTaken"].asInt))
            addProperty("avgTimeTaken", duration(others.map { it["timeTaken"].asInt }.average().toInt()))
            addProperty("rank", if (marks == null) 0 else scored.count { it["scoredMarks"].asDouble > marks } + 1)
            addProperty("solutionUrl", test["solutionUrl"]?.takeIf { !it.isJsonNull }?.asString ?: "")
            addProperty("submissionTime", attempt["submittedAt"].asString)
            add("sectionsList", attempt["sections"] ?: JsonArray())
        }
    }

    private fun grade(percent: Double) = when {
        percent >= 90 -> "A+"
        percent >= 75 -> "A"
        percent >= 60 -> "B"
        percent >= 45 -> "C"
        else -> "D"
    }

    private fun duration(seconds: Int) = "${seconds / 60}m ${seconds % 60}s"
}
