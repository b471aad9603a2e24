/*
 * Backend stand-in (see BackendServer): adding people from the tutor's contacts or by hand, to a
 * batch (students, faculty), a course (faculty), the org's caretakers, or a student (a parent).
 * Each contact's mobile must match the org's pattern and be new to its target; refused contacts
 * come back as an error list that the app can correct and resubmit.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object StudentsRoutes : Routes {
    override fun register(server: BackendServer) {
        server.route("POST", "tutor/contacts/add") { r ->
            tutor(r)
            val target = r.body["target"]?.asString ?: throw ApiError(400, "Missing target")
            val key = when (target) {
                "students", "faculty" -> batch(server, r.body["batchCode"]?.takeIf { !it.isJsonNull }?.asString)
                "course_faculty" -> "course:" + (r.body["courseId"]?.asInt ?: throw ApiError(400, "Missing course"))
                "parent" -> "student:" + (r.body["studentId"]?.asInt?.takeIf { server.user(it) != null } ?: throw ApiError(404, "Student not found"))
                "payment_caretakers", "enquiry_caretakers" -> "org"
                else -> throw ApiError(400, "Unknown target $target")
            }
            add(server, target, key, r.body.getAsJsonArray("contacts"))
        }
        server.route("POST", "tutor/contacts/update") { r ->
            tutor(r)
            add(server, "students", batch(server, r.body["batchCode"]?.takeIf { !it.isJsonNull }?.asString), r.body.getAsJsonArray("contacts"))
        }
    }

    private fun tutor(r: Request) {
        if (r.requireUser()["role"].asString != "tutor") throw ApiError(403, "Only a tutor may do this")
    }

    private fun batch(server: BackendServer, code: String?): String {
        if (code == null || server.list("tutorBatches").none { it["code"].asString == code }) throw ApiError(404, "Batch not found")
        return code
    }

    /** Adds each valid new contact to [target]/[key]; answers the added ones and the refused ones. */
    private fun add(server: BackendServer, target: String, key: String, contacts: JsonArray?): JsonObject {
        if (contacts == null || contacts.size() == 0) throw ApiError(400, "Select at least one contact")
        val pattern = Regex(server.state.getAsJsonObject("org")["mobilePattern"].asString)
        val members = server.array("batchMembers")
        val added = JsonArray()
        val errors = JsonArray()
        contacts.map { it.asJsonObject }.forEach { c ->
            val name = c["name"]?.takeIf { !it.isJsonNull }?.asString ?: ""
            val mobile = normalise(c["mobile"]?.takeIf { !it.isJsonNull }?.asString ?: "")
            val error = when {
                !pattern.matches(mobile) -> "Invalid mobile number"
                server.list("batchMembers").any { it["target"].asString == target && it["key"].asString == key && it["mobile"].asString == mobile } ->
                    "Already added"
                else -> null
            }
            if (error != null) {
                errors.add(JsonObject().apply {
                    addProperty("name", name)
                    addProperty("mobile", c["mobile"]?.takeIf { !it.isJsonNull }?.asString)
                    add("email", c["email"])
                    addProperty("error", error)
                })
            } else {
                val member = JsonObject().apply {
                    addProperty("id", server.nextId("batchMembers"))
                    addProperty("target", target)
                    addProperty("key", key)
                    addProperty("name", name)
                    addProperty("mobile", mobile)
                    add("email", c["email"])
                }
                members.add(member)
                added.add(member)
                server.log("added $name ($mobile) to $target $key")
            }
        }
        return JsonObject().apply {
            add("students", JsonArray())
            add("addedNameIds", JsonArray().apply {
                added.forEach { m -> add(JsonObject().apply { add("id", m.asJsonObject["id"]); add("name", m.asJsonObject["name"]) }) }
            })
            if (errors.size() > 0) add("errors", errorModel(errors, contacts.size()))
            addProperty("message", "${added.size()} of ${contacts.size()} contacts added")
        }
    }

    /** The mobile without spaces, hyphens and this country's code. */
    private fun normalise(mobile: String): String {
        val digits = mobile.replace(Regex("[\\s-]"), "")
        return when {
            digits.startsWith("+91") -> digits.substring(3)
            digits.length == 12 && digits.startsWith("91") -> digits.substring(2)
            digits.length == 11 && digits.startsWith("0") -> digits.substring(1)
            else -> digits
        }
    }

    private fun errorModel(errors: JsonArray, total: Int) = JsonObject().apply {
        add("cta1", cta("VIEWLIST", "View list", null))
        add("cta2", cta("RESUBMIT", "Resubmit", null))
        addProperty("description", "${errors.size()} of $total contacts could not be added.")
        add("errorList", errors)
        add("footer", JsonObject().apply {
            add("cta1", cta("UPDATE", "Update", "#1E5AA8"))
            addProperty("description", "Correct the numbers above and update.")
        })
        add("header", JsonObject().apply {
            addProperty("text1", "These contacts could not be added. Need help? Contact support")
            addProperty("text2", "Contact support")
        })
        addProperty("heading", "Some contacts were not added")
        addProperty("imageUrl", "")
        addProperty("type", "STUDENT")
    }

    private fun cta(type: String, text: String, color: String?) = JsonObject().apply {
        addProperty("type", type)
        addProperty("text", text)
        addProperty("color", color)
    }
}
