/*
 * Backend stand-in (see BackendServer): customer feedback. The form's answers each belong to a
 * category of "feedbackCategories"; a submission is stored in "feedbackSubmissions" and answered
 * with the category of its first answer, the category's message and its deep link.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object FeedbackRoutes : Routes {
    override fun register(server: BackendServer) {
        server.route("GET", "feedback") { r ->
            r.requireUser()
            val form = server.state.getAsJsonObject("feedbackForm")
            JsonObject().apply {
                add("customerFeedbackModel", JsonObject().apply {
                    listOf("id", "title", "subTitle").forEach { add(it, form[it]) }
                    add("options", JsonArray().apply {
                        form.getAsJsonArray("options").map { it.asJsonObject }.forEach { o ->
                            add(JsonObject().apply { add("id", o["id"]); add("text", o["text"]) })
                        }
                    })
                })
            }
        }

        server.route("POST", "feedback") { r ->
            val user = r.requireUser()
            val form = server.state.getAsJsonObject("feedbackForm")
            if (r.body["feedbackId"]?.asInt != form["id"].asInt) throw ApiError(404, "Feedback form not found")
            val ids = r.body["optionIds"]?.asJsonArray?.map { it.asInt }.orEmpty()
            if (ids.isEmpty()) throw ApiError(400, "Please choose an answer")
            val options = ids.map { id ->
                form.getAsJsonArray("options").map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }
                    ?: throw ApiError(400, "Unknown answer $id")
            }
            val category = server.list("feedbackCategories").first { it["id"].asInt == options.first()["categoryId"].asInt }
            server.array("feedbackSubmissions").add(JsonObject().apply {
                addProperty("id", server.nextId("feedbackSubmissions"))
                addProperty("userId", user["id"].asInt)
                addProperty("feedbackId", form["id"].asInt)
                add("optionIds", JsonArray().apply { ids.forEach { add(it) } })
                add("comment", r.body["comment"])
                addProperty("categoryId", category["id"].asInt)
            })
            JsonObject().apply {
                add("data", JsonObject().apply {
                    add("category", JsonObject().apply { add("name", category["name"]); add("type", category["type"]) })
                    add("message", category["message"])
                    add("deeplink", category["deeplink"])
                })
            }
        }
    }
}
