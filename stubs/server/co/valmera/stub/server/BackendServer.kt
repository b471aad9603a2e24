/*
 * Backend stand-in: the app's REST backend cannot be had, so this small HTTP server on this
 * machine's loopback replaces it. Its state lives in memory, seeded from data.json beside it;
 * each route computes its answer from that state and changes it where the call does.
 */
package co.valmera.stub.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/** A refused call: its HTTP status and the message that the app shows. */
class ApiError(val status: Int, message: String) : RuntimeException(message)

/** An HTML page as a route's answer. */
class Page(val html: String)

/** One area's routes. */
interface Routes {
    fun register(server: BackendServer)
}

/** A call as a route sees it. */
class Request(
    val server: BackendServer,
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val rawBody: ByteArray,
    val headers: Map<String, String>
) {
    val body: JsonObject by lazy {
        val text = String(rawBody)
        when {
            text.isBlank() -> JsonObject()
            text.trimStart().startsWith("{") -> JsonParser.parseString(text).asJsonObject
            else -> JsonObject().also { o -> parseForm(text).forEach { (k, v) -> o.addProperty(k, v) } }
        }
    }

    /** The signed-in user that the Authorization header names, or null. */
    val user: JsonObject? get() = headers["authorization"]?.let { server.userForToken(it) }

    /** The signed-in user; a call without one is refused. */
    fun requireUser(): JsonObject = user ?: throw ApiError(401, "Please log in again")

    fun param(name: String): String = params[name] ?: throw ApiError(400, "Missing $name")

    fun intParam(name: String): Int = param(name).toIntOrNull() ?: throw ApiError(400, "Invalid $name")
}

class BackendServer(dataFile: File = defaultDataFile()) {

    val gson: Gson = GsonBuilder().serializeNulls().create()

    /** The whole state, seeded from the data file. */
    val state: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject

    /** What the stand-in logs: where a real backend would send an SMS or a mail, it writes here. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private val tokens = HashMap<String, Int>()
    private val routes = ArrayList<Triple<String, Regex, (Request) -> Any?>>()
    private var server: HttpServer? = null
    private val paramNames = HashMap<String, List<String>>()

    init {
        ROUTES.forEach { it.register(this) }
    }

    val url: String get() = "http://127.0.0.1:${server!!.address.port}/"

    fun route(method: String, path: String, handler: (Request) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val regex = Regex("^/" + path.trim('/').replace(Regex("\\{\\w+}"), "([^/]+)") + "/?$")
        routes.add(Triple(method, regex, handler))
        paramNames[regex.pattern] = names
    }

    fun log(line: String) {
        log.add(line)
        println("[backend] $line")
    }

    /** A new token for [userId]: how a verified login signs a user in. */
    @Synchronized
    fun issueToken(userId: Int): String = UUID.randomUUID().toString().also { tokens[it] = userId }

    @Synchronized
    fun userForToken(token: String): JsonObject? = tokens[token.removePrefix("Bearer ")]?.let { user(it) }

    fun users(): JsonArray = state.getAsJsonArray("users")

    fun user(id: Int): JsonObject? = users().map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }

    /** The first user of [role] ("tutor", "student", "parent"). */
    fun userOfRole(role: String): JsonObject = users().map { it.asJsonObject }.first { it["role"].asString == role }

    /** The next free id in the array [key] of the state. */
    fun nextId(key: String): Int = (list(key).maxOfOrNull { it["id"].asInt } ?: 0) + 1

    /** The objects of the state's array [key], made when missing. */
    fun list(key: String): List<JsonObject> = array(key).map { it.asJsonObject }

    fun array(key: String): JsonArray = state.getAsJsonArray(key) ?: JsonArray().also { state.add(key, it) }

    fun start(port: Int = 0): BackendServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val status: Int
        val answer: Any?
        try {
            val path = exchange.requestURI.rawPath
            val method = exchange.requestMethod
            val match = routes.firstNotNullOfOrNull { (m, regex, handler) ->
                if (m != method) null else regex.find(path)?.let { Triple(regex, it, handler) }
            } ?: throw ApiError(404, "No route for $method $path")
            val names = paramNames[match.first.pattern] ?: emptyList()
            val params = names.zip(match.second.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val request = Request(this, method, path, params, parseForm(exchange.requestURI.rawQuery ?: ""),
                exchange.requestBody.readBytes(), headers)
            answer = synchronized(this) { match.third(request) }
            status = 200
        } catch (e: ApiError) {
            respond(exchange, e.status, JsonObject().apply { addProperty("message", e.message) })
            return
        } catch (e: Exception) {
            e.printStackTrace()
            respond(exchange, 500, JsonObject().apply { addProperty("message", e.toString()) })
            return
        }
        respond(exchange, status, answer)
    }

    private fun respond(exchange: HttpExchange, status: Int, answer: Any?) {
        val bytes = when (answer) {
            is ByteArray -> answer
            is Page -> answer.html.toByteArray()
            null, Unit -> gson.toJson(JsonNull.INSTANCE).toByteArray()
            is JsonElement -> gson.toJson(answer).toByteArray()
            else -> gson.toJson(answer).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", when (answer) { is ByteArray -> "application/octet-stream"; is Page -> "text/html; charset=utf-8"; else -> "application/json" })
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Every area's routes. */
        val ROUTES: List<Routes> = listOf(SplashRoutes, StoreRoutes, BillingRoutes, PaymentsRoutes, LeaderboardRoutes, LiveRoutes, LiveClassesRoutes, TutorRoutes, StudentsRoutes, LoginRoutes, CourseEditRoutes, NotificationRoutes, FileRoutes, ProfileRoutes, HomeworkRoutes, StoreFacultiesRoutes, FeedbackRoutes, ChatRoutes, ResourcesRoutes, VideoResourceRoutes, CouponRoutes, OfflineRoutes, StoreWebRoutes)

        fun defaultDataFile(): File =
            File(System.getProperty("valmera.stub.data", "stubs/server/data.json"))

        /** Runs the stand-in alone: `BackendServer [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendServer().start(args.firstOrNull()?.toInt() ?: 8089)
            println("Backend stand-in at ${server.url}")
        }
    }
}

fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
    val i = it.indexOf('=')
    if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else
        URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
}
