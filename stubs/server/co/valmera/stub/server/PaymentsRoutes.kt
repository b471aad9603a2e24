/*
 * Backend stand-in (see BackendServer): a user's fee records and their instalments, reminders,
 * EZ-EMI requests, recorded and online payments, receipts.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PaymentsRoutes : Routes {

    private fun iso(date: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(date)

    private fun parse(date: String): Date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.parse(date)!!

    private fun isTutor(user: JsonObject) = user["role"].asString == "tutor"

    /** Whether [user] may see the fees of [userId]: a tutor, the user, or the user's parent. */
    private fun maySee(user: JsonObject, userId: Int) = isTutor(user) || user["id"].asInt == userId ||
        (user["role"].asString == "parent" && user["childId"]?.asInt == userId)

    private fun records(server: BackendServer) = server.list("feeRecords")

    private fun findTransaction(server: BackendServer, id: Int): Pair<JsonObject, JsonObject> =
        records(server).firstNotNullOfOrNull { record ->
            record.getAsJsonArray("transactions").map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }?.let { record to it }
        } ?: throw ApiError(404, "No such instalment")

    private fun amount(t: JsonObject): Double {
        val base = t["discountedAmount"].asDouble
        return if (t["taxType"]?.asInt == 2) base + base * (t["taxValue"]?.asDouble ?: 0.0) / 100 else base
    }

    /** An instalment as the app reads it: with its fee, its student and, when paid with one, its receipt's URL. */
    private fun answer(server: BackendServer, record: JsonObject, t: JsonObject): JsonObject = t.deepCopy().apply {
        val student = server.user(record["userId"].asInt)
        addProperty("userFeeId", record["id"].asInt)
        addProperty("transactionName", record["feeName"].asString)
        add("student", JsonObject().apply {
            addProperty("id", record["userId"].asInt)
            addProperty("name", student?.get("name")?.asString)
        })
        if (t["isPaid"].asInt == 1 && t["hasReceipt"]?.asBoolean == true) {
            addProperty("receiptUrl", server.url + "payments/receipts/${t["id"].asInt}")
        }
    }

    private fun requireTutor(r: Request): JsonObject = r.requireUser().also {
        if (!isTutor(it)) throw ApiError(403, "Only a tutor can do this")
    }

    override fun register(server: BackendServer) {
        server.route("GET", "payments/users/{userId}") { r ->
            val user = r.requireUser()
            val userId = r.intParam("userId")
            if (!maySee(user, userId)) throw ApiError(403, "You can't see these payments")
            val now = Date()
            val due = JsonArray()
            val upcoming = JsonArray()
            val paid = JsonArray()
            var total = 0.0
            var paidAmount = 0.0
            records(server).filter { it["userId"].asInt == userId }.forEach { record ->
                record.getAsJsonArray("transactions").map { it.asJsonObject }.forEach { t ->
                    total += amount(t)
                    when {
                        t["isPaid"].asInt == 1 -> {
                            paidAmount += amount(t); paid.add(answer(server, record, t))
                        }
                        parse(t["dueDate"].asString) <= now -> due.add(answer(server, record, t))
                        else -> upcoming.add(answer(server, record, t))
                    }
                }
            }
            mapOf("data" to mapOf("responseData" to mapOf(
                "summary" to mapOf("totalAmount" to total, "paidAmount" to paidAmount, "dueAmount" to total - paidAmount),
                "instalmentData" to mapOf("dueInstalments" to due, "upcomingInstalments" to upcoming, "paidInstalments" to paid),
                "hasFacultyAccess" to if (isTutor(user) && user["facultyAccess"]?.asInt != 0) 1 else 0,
                "isProTutor" to (user["isProTutor"]?.asInt ?: 0)
            )))
        }

        server.route("POST", "payments/transactions/{id}/reminder") { r ->
            val tutor = requireTutor(r)
            val (record, t) = findTransaction(server, r.intParam("id"))
            if (t["isActive"].asInt != 1) throw ApiError(400, "Make the instalment active first")
            val student = server.user(record["userId"].asInt)!!
            server.log("SMS to ${student["mobile"].asString}: ${record["feeName"].asString}, instalment ${t["instalmentNumber"].asInt}, is due on ${t["dueDate"].asString.take(10)}")
            server.array("paymentReminders").add(JsonObject().apply {
                addProperty("transactionId", t["id"].asInt)
                addProperty("userFeeId", record["id"].asInt)
                addProperty("sentBy", tutor["id"].asInt)
                addProperty("at", iso(Date()))
            })
            mapOf("message" to "Reminder sent to ${student["name"].asString}")
        }

        server.route("POST", "payments/transactions/{id}/ezemi") { r ->
            val user = r.requireUser()
            val (record, t) = findTransaction(server, r.intParam("id"))
            if (!maySee(user, record["userId"].asInt)) throw ApiError(403, "You can't pay this instalment")
            if (t["ezEMIActive"]?.asInt != 1 || t["isActive"].asInt != 1) throw ApiError(400, "EZ-EMI is not available for this instalment")
            server.array("ezEmiRequests").add(JsonObject().apply {
                addProperty("transactionId", t["id"].asInt)
                addProperty("userId", user["id"].asInt)
                addProperty("at", iso(Date()))
            })
            mapOf("message" to "Your EZ-EMI request has been sent")
        }

        server.route("POST", "payments/transactions/{id}/record") { r ->
            requireTutor(r)
            val (record, t) = findTransaction(server, r.intParam("id"))
            if (t["isPaid"].asInt == 1) throw ApiError(400, "This instalment is already paid")
            if (t["isActive"].asInt != 1) throw ApiError(400, "Make the instalment active first")
            t.addProperty("isPaid", 1)
            t.addProperty("paymentMode", r.body["paymentMode"]?.asString ?: throw ApiError(400, "Missing paymentMode"))
            r.body["remarks"]?.asString?.takeIf { it.isNotEmpty() }?.let { t.addProperty("remarks", it) }
            t.addProperty("receiptDate", iso(Date()))
            t.addProperty("hasReceipt", true)
            answer(server, record, t)
        }

        server.route("POST", "payments/pay") { r ->
            val user = r.requireUser()
            val paymentId = r.body["paymentId"]?.asString ?: throw ApiError(400, "Missing paymentId")
            val payment = server.list("payments").firstOrNull { it["id"].asString == paymentId && it["status"].asString == "paid" }
                ?: throw ApiError(400, "No such payment")
            if (payment["usedFor"] != null) throw ApiError(400, "This payment was already used")
            val found = (r.body["transactionIds"]?.asString ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }
                .map { findTransaction(server, it) }
            if (found.isEmpty()) throw ApiError(400, "Missing transactionIds")
            found.forEach { (record, t) ->
                if (!maySee(user, record["userId"].asInt)) throw ApiError(403, "You can't pay this instalment")
                if (t["isPaid"].asInt == 1) throw ApiError(400, "This instalment is already paid")
                if (t["isActive"].asInt != 1) throw ApiError(400, "You can pay fees of active instalments only")
            }
            payment.addProperty("usedFor", "fees")
            found.map { (record, t) ->
                t.addProperty("isPaid", 1)
                t.addProperty("paymentMode", "Online")
                t.addProperty("paymentId", paymentId)
                t.addProperty("receiptDate", iso(Date()))
                t.addProperty("hasReceipt", true)
                answer(server, record, t)
            }
        }

        server.route("POST", "payments/transactions/{id}/toggle-active") { r ->
            requireTutor(r)
            val (record, t) = findTransaction(server, r.intParam("id"))
            if (t["isPaid"].asInt == 1) throw ApiError(400, "This instalment is already paid")
            t.addProperty("isActive", 1 - t["isActive"].asInt)
            answer(server, record, t)
        }

        server.route("GET", "payments/records/{id}") { r ->
            val user = r.requireUser()
            val record = records(server).firstOrNull { it["id"].asInt == r.intParam("id") } ?: throw ApiError(404, "No such fee record")
            if (!maySee(user, record["userId"].asInt)) throw ApiError(403, "You can't see this fee record")
            mapOf("id" to record["id"].asInt, "feeName" to record["feeName"].asString,
                "student" to mapOf("id" to record["userId"].asInt, "name" to server.user(record["userId"].asInt)?.get("name")?.asString),
                "transactions" to record.getAsJsonArray("transactions").map { answer(server, record, it.asJsonObject) })
        }

        server.route("POST", "payments/records") { r ->
            val tutor = requireTutor(r)
            if (tutor["isProTutor"]?.asInt != 1) throw ApiError(403, "Managing payments needs the Pro plan")
            val mobile = r.body["mobile"]?.asString
            val student = server.users().map { it.asJsonObject }.firstOrNull { it["mobile"].asString == mobile && it["role"].asString == "student" }
                ?: throw ApiError(404, "No student with this mobile number")
            val transactionId = records(server).flatMap { it.getAsJsonArray("transactions").map { t -> t.asJsonObject["id"].asInt } }.maxOrNull() ?: 0
            val record = JsonObject().apply {
                addProperty("id", server.nextId("feeRecords"))
                addProperty("userId", student["id"].asInt)
                addProperty("feeName", r.body["feeName"]?.asString ?: throw ApiError(400, "Missing feeName"))
                add("transactions", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("id", transactionId + 1)
                        addProperty("instalmentNumber", 1)
                        addProperty("discountedAmount", r.body["amount"]?.asDouble ?: throw ApiError(400, "Missing amount"))
                        addProperty("taxType", 0)
                        addProperty("taxValue", 0)
                        addProperty("dueDate", iso(Date()))
                        addProperty("isPaid", 0)
                        addProperty("isActive", 1)
                        addProperty("ezEMIActive", 0)
                    })
                })
            }
            server.array("feeRecords").add(record)
            mapOf("id" to record["id"].asInt, "feeName" to record["feeName"].asString,
                "transactions" to record.getAsJsonArray("transactions").map { answer(server, record, it.asJsonObject) })
        }

        server.route("GET", "payments/receipts/{id}") { r ->
            r.requireUser()
            val (record, t) = findTransaction(server, r.intParam("id"))
            if (t["isPaid"].asInt != 1 || t["hasReceipt"]?.asBoolean != true) throw ApiError(404, "No receipt for this instalment")
            val student = server.user(record["userId"].asInt)
            val org = server.state.getAsJsonObject("org")["orgName"].asString
            ("$org\nReceipt for ${record["feeName"].asString}, instalment ${t["instalmentNumber"].asInt}\n" +
                "Student: ${student?.get("name")?.asString}\nAmount: ${"%.2f".format(Locale.US, amount(t))}\n" +
                "Paid by ${t["paymentMode"]?.asString} on ${t["receiptDate"]?.asString?.take(10)}\n").toByteArray()
        }
    }
}
