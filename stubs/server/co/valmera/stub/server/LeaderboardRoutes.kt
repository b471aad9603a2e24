/*
 * Backend stand-in (see BackendServer): the ranks of a test (of one batch, or of the whole
 * institute filtered by batches) and of a course's content, computed from the attempts' scores.
 */
package co.valmera.stub.server

import com.google.gson.JsonObject

object LeaderboardRoutes : Routes {

    private fun page(server: BackendServer, r: Request, attempts: List<JsonObject>, title: String, batches: List<JsonObject>): Map<String, Any?> {
        val offset = r.query["offset"]?.toIntOrNull() ?: 0
        val limit = r.query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val ranked = attempts.sortedByDescending { it["score"].asDouble }.mapIndexed { i, a ->
            mapOf("rank" to i + 1, "userId" to a["userId"].asInt, "name" to a["name"].asString,
                "batchName" to batchName(server, a["batchId"]?.asInt), "score" to a["score"].asDouble)
        }
        val org = server.state.getAsJsonObject("org")["orgName"].asString
        return mapOf(
            "leaderboard" to ranked.drop(offset).take(limit),
            "batches" to batches.map { mapOf("id" to it["id"].asInt, "name" to it["name"].asString) },
            "hasMore" to (offset + limit < ranked.size),
            "shareText" to if (ranked.isEmpty()) null else "Top ranks of $title at $org"
        )
    }

    private fun batchName(server: BackendServer, id: Int?) = server.list("testBatches").firstOrNull { it["id"].asInt == id }?.get("name")?.asString

    override fun register(server: BackendServer) {
        server.route("GET", "leaderboard/tests/{testId}") { r ->
            r.requireUser()
            val test = server.list("leaderboardTests").firstOrNull { it["id"].asInt == r.intParam("testId") }
                ?: throw ApiError(404, "No such test")
            val attempts = test.getAsJsonArray("attempts").map { it.asJsonObject }
            val batchTestId = r.query["batchTestId"]?.toIntOrNull() ?: -1
            if (batchTestId > 0) {
                val batchTest = test.getAsJsonArray("batchTests").map { it.asJsonObject }.firstOrNull { it["id"].asInt == batchTestId }
                    ?: throw ApiError(404, "No such batch test")
                page(server, r, attempts.filter { it["batchId"].asInt == batchTest["batchId"].asInt }, test["name"].asString, emptyList())
            } else {
                val ids = r.query["batchIds"].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
                val batchIds = test.getAsJsonArray("batchTests").map { it.asJsonObject["batchId"].asInt }.toSet()
                page(server, r, attempts.filter { ids.isEmpty() || it["batchId"].asInt in ids }, test["name"].asString,
                    server.list("testBatches").filter { it["id"].asInt in batchIds })
            }
        }

        server.route("GET", "leaderboard/courses/{courseId}/contents/{contentId}") { r ->
            r.requireUser()
            val content = server.list("leaderboardCourseContents").firstOrNull {
                it["courseId"].asInt == r.intParam("courseId") && it["contentId"].asInt == r.intParam("contentId")
            } ?: throw ApiError(404, "No such content")
            page(server, r, content.getAsJsonArray("attempts").map { it.asJsonObject }, content["name"].asString, emptyList())
        }
    }
}
