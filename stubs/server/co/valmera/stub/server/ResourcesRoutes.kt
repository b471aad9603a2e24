/*
 * Backend stand-in (see BackendServer): free resources' folders (video folders and subfolders,
 * study-material folders, a batch's among them) in "resourceFolders", and the org's tags in
 * "resourceTags". A folder needs a name that no sibling of the same type has.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object ResourcesRoutes : Routes {
    private val TYPES = setOf("video", "video_subfolder", "study_material")

    override fun register(server: BackendServer) {
        server.route("GET", "resources/tags") { r ->
            r.requireUser()
            server.array("resourceTags")
        }

        server.route("POST", "resources/tags") { r ->
            tutor(r)
            val name = r.body["name"]?.asString?.trim().orEmpty()
            if (name.isEmpty()) throw ApiError(400, "Please enter a tag")
            server.list("resourceTags").firstOrNull { it["name"].asString.equals(name, true) } ?: JsonObject().apply {
                addProperty("id", server.nextId("resourceTags"))
                addProperty("name", name)
                server.array("resourceTags").add(this)
            }
        }

        server.route("POST", "resources/folders") { r ->
            val user = tutor(r)
            val type = r.body["type"]?.asString?.takeIf { it in TYPES } ?: throw ApiError(400, "Unknown folder type")
            val parentId = r.body["parentFolderId"]?.asInt ?: -1
            if (type == "video_subfolder" && server.list("resourceFolders").none { it["id"].asInt == parentId })
                throw ApiError(404, "Parent folder not found")
            val folder = JsonObject().apply {
                addProperty("id", server.nextId("resourceFolders"))
                addProperty("type", type)
                addProperty("parentFolderId", parentId)
                add("batchResource", r.body["batchResource"])
                add("batchResourceId", r.body["batchResourceId"])
                addProperty("ownerId", user["id"].asInt)
            }
            apply(server, folder, r.body)
            server.array("resourceFolders").add(folder)
            folder
        }

        server.route("PUT", "resources/folders/{id}") { r ->
            tutor(r)
            val folder = server.list("resourceFolders").firstOrNull { it["id"].asInt == r.intParam("id") }
                ?: throw ApiError(404, "Folder not found")
            apply(server, folder, r.body)
            folder
        }
    }

    private fun tutor(r: Request): JsonObject =
        r.requireUser().also { if (it["role"].asString != "tutor") throw ApiError(403, "Only a tutor may do this") }

    /** Sets [folder]'s name and tags from [body], refusing an empty or a sibling's name and unknown tags. */
    private fun apply(server: BackendServer, folder: JsonObject, body: JsonObject) {
        val name = body["name"]?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
        if (name.isEmpty()) throw ApiError(400, "Please enter a folder name")
        if (server.list("resourceFolders").any {
                it !== folder && it["type"].asString == folder["type"].asString &&
                    it["parentFolderId"].asInt == folder["parentFolderId"].asInt && it["name"].asString.equals(name, true)
            }) throw ApiError(409, "A folder named $name already exists")
        val tagIds = body["tagIds"]?.asJsonArray?.map { it.asInt }.orEmpty()
        tagIds.forEach { id -> if (server.list("resourceTags").none { it["id"].asInt == id }) throw ApiError(404, "Tag not found") }
        folder.addProperty("name", name)
        folder.add("tagIds", JsonArray().apply { tagIds.forEach { add(it) } })
    }
}
