/*
 * Backend stand-in (see BackendServer): file upload and download. An upload's bytes are kept in
 * the state (base64) and served back at the URL the upload answers with.
 */
package co.valmera.stub.server

import com.google.gson.JsonObject
import java.util.Base64

object FileRoutes : Routes {
    override fun register(server: BackendServer) {
        server.route("POST", "uploads") { r ->
            val user = r.requireUser()
            if (r.rawBody.isEmpty()) throw ApiError(400, "The file is empty")
            val name = (r.query["name"] ?: "file").substringAfterLast('/')
            val id = server.nextId("files")
            server.array("files").add(JsonObject().apply {
                addProperty("id", id)
                addProperty("name", name)
                addProperty("ownerId", user["id"].asInt)
                addProperty("data", Base64.getEncoder().encodeToString(r.rawBody))
            })
            mapOf("id" to id, "name" to name, "url" to "${server.url}uploads/$id/$name")
        }

        server.route("GET", "uploads/{id}/{name}") { r ->
            val file = server.list("files").firstOrNull { it["id"].asInt == r.intParam("id") }
                ?: throw ApiError(404, "No such file")
            Base64.getDecoder().decode(file["data"].asString)
        }
    }
}
