/*
 * Backend stand-in (see BackendServer): the OTP login (generate, resend, verify) and the install
 * referrer. Where a real backend would send the OTP by SMS, mail or call, it writes it to the log.
 */
package co.valmera.stub.server

import com.google.gson.JsonObject
import java.util.Random

object LoginRoutes : Routes {
    private val random = Random()

    override fun register(server: BackendServer) {
        server.route("POST", "otp/generate") { r -> send(server, r, newSession(server, r)) }

        server.route("POST", "otp/resend") { r ->
            val org = server.state.getAsJsonObject("org")
            if ((r.body["retryCount"]?.asInt ?: 0) > org["retryOtpCount"].asInt) {
                throw ApiError(429, "You have reached the maximum number of OTP attempts. Please contact support.")
            }
            val target = target(server, r)
            val session = server.list("otpSessions").lastOrNull { it["target"].asString == target } ?: newSession(server, r)
            send(server, r, session)
        }

        server.route("POST", "otp/verify") { r ->
            val target = target(server, r)
            val sessionId = r.body["sessionId"]?.asInt ?: 0
            val sessions = server.array("otpSessions")
            val session = server.list("otpSessions").lastOrNull { it["target"].asString == target && it["id"].asInt == sessionId }
                ?: throw ApiError(400, "Your OTP has expired. Please ask for a new one.")
            if (session["code"].asString != r.body["otp"]?.asString) throw ApiError(400, "The OTP you entered is incorrect")
            sessions.remove(session)
            val field = if (target.contains('@')) "email" else "mobile"
            val user = server.users().map { it.asJsonObject }.firstOrNull { it[field].asString.equals(target, true) }
                ?: throw ApiError(404, "No account found for $target")
            server.log("signed in user ${user["id"].asInt} ($target)")
            mapOf("token" to server.issueToken(user["id"].asInt), "user" to user)
        }

        server.route("POST", "utm") { r ->
            val referrer = r.body["referrer"]?.asString ?: throw ApiError(400, "Missing referrer")
            val utm = JsonObject().apply {
                addProperty("id", server.nextId("utm"))
                addProperty("referrer", referrer)
                addProperty("deviceId", r.headers["device-id"])
            }
            server.array("utm").add(utm)
            server.log("install referrer saved: $referrer")
            utm
        }
    }

    /** The mobile number or email the OTP goes to; a mobile number must match the org's pattern. */
    private fun target(server: BackendServer, r: Request): String {
        val target = r.body["phoneOrEmail"]?.asString?.trim().orEmpty()
        if (target.isEmpty()) throw ApiError(400, "Please enter your mobile number or email")
        val pattern = server.state.getAsJsonObject("org")["mobilePattern"].asString
        if (!target.contains('@') && !Regex(pattern).matches(target)) throw ApiError(400, "Please enter a valid mobile number")
        return target
    }

    private fun newSession(server: BackendServer, r: Request): JsonObject {
        val session = JsonObject().apply {
            addProperty("target", target(server, r))
            addProperty("id", server.nextId("otpSessions"))
            addProperty("code", String.format("%04d", random.nextInt(10000)))
        }
        server.array("otpSessions").add(session)
        return session
    }

    private fun send(server: BackendServer, r: Request, session: JsonObject): Map<String, Any> {
        val target = session["target"].asString
        val channel = when {
            target.contains('@') -> "mail"
            r.body["isCall"]?.asBoolean == true -> "call"
            else -> "SMS"
        }
        server.log("$channel to $target: your OTP is ${session["code"].asString}")
        return mapOf("sessionId" to session["id"].asLong, "isManualOtp" to server.state.getAsJsonObject("org")["isManualOTP"].asInt)
    }
}
