/*
 * Backend stand-in (see BackendServer): user profiles. A profile's tabs follow the user's role;
 * the Info tab's sections are built from the user and the state's "profileValues"; the picture,
 * the sections and a student's parent are changed by those who may (the user, or a tutor with
 * edit rights); a tutor adds a student to a batch, deactivates or removes one.
 */
package co.valmera.stub.server

import com.google.gson.JsonObject

object ProfileRoutes : Routes {

    private class Field(val key: String, val label: String, val type: Int, val editable: Boolean = true,
                        val mandatory: Boolean = false, val file: Boolean = false)

    private class Section(val name: String, val fields: List<Field>)

    private const val TEXT = 1
    private const val EMAIL = 2
    private const val PERCENT = 3
    private const val URL = 4
    private const val MOBILE = 5

    private val SECTIONS = listOf(
        Section("Personal Details", listOf(Field("name", "Name", TEXT, mandatory = true), Field("email", "Email", EMAIL),
            Field("mobile", "Mobile", MOBILE, editable = false))),
        Section("Documents", listOf(Field("aadhar_number", "Aadhar Number", TEXT), Field("pan_number", "PAN Number", TEXT),
            Field("id_proof", "ID Proof", TEXT, file = true))),
        Section("Bank Details", listOf(Field("account_holder", "Account Holder", TEXT), Field("account_number", "Account Number", TEXT),
            Field("ifsc", "IFSC", TEXT))),
        Section("Academics", listOf(Field("last_percentage", "Last Exam Percentage", PERCENT), Field("portfolio", "Portfolio Link", URL)))
    )

    private val TABS = mapOf(
        "student" to listOf("INFO" to "Info", "BATCHES" to "Batches", "COURSES" to "Courses", "PERFORMANCE" to "Performance",
            "PAYMENTS" to "Payments", "ASSIGNMENTS" to "Assignments"),
        "tutor" to listOf("INFO" to "Info", "BATCHES" to "Batches", "COURSES" to "Courses"),
        "parent" to listOf("INFO" to "Info")
    )

    override fun register(server: BackendServer) {
        server.route("GET", "profile/{userId}") { r ->
            val user = viewable(server, r)
            val role = user["role"].asString
            val tabs = TABS[role].orEmpty().map { (name, shown) ->
                mapOf("tabName" to name, "tabNameToShow" to shown, "webEngageEventName" to "Profile_${shown} Tab", "tabCategory" to name.lowercase())
            }
            mapOf("data" to mapOf("metaData" to metaData(user, canEdit(r, user)), "tabs" to tabs))
        }

        server.route("GET", "profile/{userId}/info") { r ->
            val user = viewable(server, r)
            val editable = canEdit(r, user)
            val values = values(server, user)
            val sections = SECTIONS.map { section ->
                mapOf("sectionName" to section.name, "sectionNameToShow" to section.name, "isEditable" to if (editable) 1 else 0,
                    "subSections" to section.fields.map { f ->
                        mapOf("key" to f.key, "subSectionName" to f.label, "type" to f.type, "isValueEditable" to if (f.editable) 1 else 0,
                            "isMandatory" to if (f.mandatory) 1 else 0, "isFile" to if (f.file) 1 else 0,
                            "value" to values[f.key]?.takeIf { !it.isJsonNull }?.asString?.let { absolute(server, it) })
                    })
            }
            val parent = server.users().map { it.asJsonObject }
                .firstOrNull { it["role"].asString == "parent" && it["childId"]?.asInt == user["id"].asInt }
            mapOf("data" to sections, "parent" to parent?.let { mapOf("id" to it["id"].asInt, "name" to it["name"].asString, "mobile" to it["mobile"].asString) })
        }

        server.route("PUT", "profile/{userId}/sections") { r ->
            val user = editable(server, r)
            val values = stored(server, user)
            val fields = SECTIONS.flatMap { it.fields }.associateBy { it.key }
            r.body.getAsJsonArray("subSections")?.map { it.asJsonObject }?.forEach { item ->
                val field = fields[item["key"].asString] ?: throw ApiError(400, "Unknown field ${item["key"].asString}")
                if (!field.editable) return@forEach
                val value = item["value"]?.takeIf { !it.isJsonNull }?.asString ?: ""
                check(field, value)
                when (field.key) {
                    "name", "email" -> user.addProperty(field.key, value)
                    else -> values.addProperty(field.key, value)
                }
            }
            mapOf("message" to "Profile saved")
        }

        server.route("PUT", "profile/{userId}/picture") { r ->
            val user = editable(server, r)
            user.addProperty("imageUrl", r.body["imageUrl"]?.asString ?: "")
            mapOf("message" to "Profile picture saved")
        }

        server.route("GET", "profile/{userId}/tab/{tabName}") { r ->
            val user = viewable(server, r)
            val id = user["id"].asInt
            fun groups(key: String) = server.list(key).filter { g ->
                if (user["role"].asString == "tutor") g["tutorId"].asInt == id else g.getAsJsonArray("studentIds").any { it.asInt == id }
            }.map { mapOf("id" to it["id"].asInt, "title" to it["name"].asString, "subtitle" to "${it.getAsJsonArray("studentIds").size()} students") }
            fun rows(key: String) = server.list(key).filter { it["userId"].asInt == id }
                .map { mapOf("title" to it["title"].asString, "subtitle" to it["subtitle"].asString) }
            val items = when (r.param("tabName")) {
                "BATCHES" -> groups("notifBatches")
                "COURSES" -> groups("notifCourses")
                "PERFORMANCE" -> rows("profilePerformance")
                "ASSIGNMENTS" -> rows("profileAssignments")
                else -> emptyList()
            }
            mapOf("data" to items)
        }

        server.route("GET", "profile/{userId}/batches/available") { r ->
            val tutorId = tutorWithRights(r)
            val studentId = r.intParam("userId")
            mapOf("data" to server.list("notifBatches").filter { b -> b["tutorId"].asInt == tutorId && b.getAsJsonArray("studentIds").none { it.asInt == studentId } }
                .map { mapOf("id" to it["id"].asInt, "title" to it["name"].asString) })
        }

        server.route("POST", "profile/{userId}/batches") { r ->
            val tutorId = tutorWithRights(r)
            val student = student(server, r.intParam("userId"))
            val batch = server.list("notifBatches").firstOrNull { it["id"].asInt == r.body["batchId"]?.asInt && it["tutorId"].asInt == tutorId }
                ?: throw ApiError(404, "No such batch")
            val ids = batch.getAsJsonArray("studentIds")
            if (ids.none { it.asInt == student["id"].asInt }) ids.add(student["id"].asInt)
            mapOf("message" to "Added to ${batch["name"].asString}")
        }

        server.route("POST", "students/{studentId}/parent") { r ->
            val student = student(server, r.intParam("studentId"))
            if (!canEdit(r, student)) throw ApiError(403, "You can't edit this profile")
            val name = r.body["name"]?.asString?.trim() ?: ""
            val mobile = r.body["mobile"]?.asString?.trim() ?: ""
            checkMobile(server, mobile)
            if (server.users().any { it.asJsonObject["childId"]?.asInt == student["id"].asInt }) throw ApiError(400, "This student already has a parent")
            if (server.users().any { it.asJsonObject["mobile"].asString == mobile }) throw ApiError(400, "This number belongs to another user")
            server.users().add(JsonObject().apply {
                addProperty("id", server.nextId("users"))
                addProperty("role", "parent")
                addProperty("type", 3)
                addProperty("name", name)
                addProperty("mobile", mobile)
                addProperty("email", "")
                addProperty("orgId", student["orgId"].asInt)
                addProperty("smsEnabled", 0)
                addProperty("tutorId", student["tutorId"].asInt)
                addProperty("childId", student["id"].asInt)
            })
            mapOf("message" to "Parent added")
        }

        server.route("PUT", "parents/{parentId}") { r ->
            val parent = server.user(r.intParam("parentId"))?.takeIf { it["role"].asString == "parent" } ?: throw ApiError(404, "No such parent")
            val child = server.user(parent["childId"].asInt) ?: throw ApiError(404, "No such student")
            if (!canEdit(r, child)) throw ApiError(403, "You can't edit this profile")
            val name = r.body["name"]?.asString?.trim() ?: ""
            if (name.length < 3) throw ApiError(400, "Name should be at least 3 characters")
            parent.addProperty("name", name)
            mapOf("message" to "Parent saved")
        }

        server.route("DELETE", "students/{studentId}") { r ->
            tutorWithRights(r)
            val student = student(server, r.intParam("studentId"))
            (server.list("notifBatches") + server.list("notifCourses")).forEach { g ->
                val ids = g.getAsJsonArray("studentIds")
                ids.firstOrNull { it.asInt == student["id"].asInt }?.let { ids.remove(it) }
            }
            student.addProperty("isRemoved", 1)
            mapOf("message" to "Student removed")
        }

        server.route("PUT", "students/{studentId}/status") { r ->
            tutorWithRights(r)
            val student = student(server, r.intParam("studentId"))
            student.addProperty("isActive", r.body["isActive"]?.asInt ?: 1)
            mapOf("message" to "Status saved")
        }
    }

    private fun metaData(user: JsonObject, canEdit: Boolean) = mapOf(
        "name" to user["name"].asString, "userId" to user["id"].asInt, "mobile" to user["mobile"].asString,
        "email" to user["email"]?.asString, "studentId" to if (user["role"].asString == "student") user["id"].asInt else null,
        "imageUrl" to (user["imageUrl"]?.asString ?: ""), "type" to user["type"].asInt,
        "hasProfileEditingPermission" to if (canEdit) 1 else 0, "isActive" to (user["isActive"]?.asInt ?: 1)
    )

    /** The profile's user, if the viewer may see it: their own, their child's, or any of the org's for a tutor. */
    private fun viewable(server: BackendServer, r: Request): JsonObject {
        val viewer = r.requireUser()
        val user = server.user(r.intParam("userId")) ?: throw ApiError(404, "No such user")
        val allowed = viewer["id"].asInt == user["id"].asInt || viewer["role"].asString == "tutor" ||
            (viewer["role"].asString == "parent" && viewer["childId"]?.asInt == user["id"].asInt)
        if (!allowed) throw ApiError(403, "You can't see this profile")
        return user
    }

    private fun editable(server: BackendServer, r: Request): JsonObject {
        val user = viewable(server, r)
        if (!canEdit(r, user)) throw ApiError(403, "You can't edit this profile")
        return user
    }

    private fun canEdit(r: Request, user: JsonObject): Boolean {
        val viewer = r.requireUser()
        return viewer["id"].asInt == user["id"].asInt || (viewer["role"].asString == "tutor" && viewer["hasEditPermission"]?.asInt == 1)
    }

    private fun tutorWithRights(r: Request): Int {
        val viewer = r.requireUser()
        if (viewer["role"].asString != "tutor" || viewer["hasEditPermission"]?.asInt != 1) throw ApiError(403, "Only tutors can manage students")
        return viewer["id"].asInt
    }

    private fun student(server: BackendServer, id: Int): JsonObject =
        server.user(id)?.takeIf { it["role"].asString == "student" } ?: throw ApiError(404, "No such student")

    /** The user's stored values by field key (all but name, email and mobile, which the user holds). */
    private fun stored(server: BackendServer, user: JsonObject): JsonObject {
        val all = server.state.getAsJsonObject("profileValues") ?: JsonObject().also { server.state.add("profileValues", it) }
        return all.getAsJsonObject(user["id"].asString) ?: JsonObject().also { all.add(user["id"].asString, it) }
    }

    private fun values(server: BackendServer, user: JsonObject): JsonObject =
        stored(server, user).deepCopy().apply { listOf("name", "email", "mobile").forEach { k -> user[k]?.let { add(k, it) } } }

    private fun check(field: Field, value: String) {
        if (value.isEmpty()) {
            if (field.mandatory) throw ApiError(400, "${field.label} is mandatory")
            return
        }
        when {
            field.key == "aadhar_number" && !Regex("\\d{12}").matches(value) -> throw ApiError(400, "${field.label} should have 12 digits")
            field.key == "pan_number" && !Regex("[A-Z]{5}[0-9]{4}[A-Z]").matches(value) -> throw ApiError(400, "${field.label} is not valid")
            field.type == EMAIL && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(value) -> throw ApiError(400, "${field.label} should be a valid email")
            field.type == PERCENT && (value.toDoubleOrNull() ?: -1.0) !in 0.0..100.0 -> throw ApiError(400, "${field.label} should be a percentage")
        }
    }

    private fun checkMobile(server: BackendServer, mobile: String) {
        val pattern = server.state.getAsJsonObject("org")["mobileRegex"]?.asString
        if (mobile.isEmpty() || (pattern != null && !Regex(pattern).matches(mobile))) throw ApiError(400, "Enter a valid mobile number")
    }

    /** A stored "files/..." value as a URL of this server. */
    private fun absolute(server: BackendServer, value: String) = if (value.startsWith("files/")) server.url + "uploads/" + value.removePrefix("files/") else value
}
