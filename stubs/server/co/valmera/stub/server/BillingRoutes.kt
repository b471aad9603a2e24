/*
 * Backend stand-in (see BackendServer): the payments that the billing stand-in's checkout took.
 * Each is kept under "payments" (id, amount, status "paid"); the areas' verification routes accept
 * only these, each once.
 */
package co.valmera.stub.server

import com.google.gson.JsonObject

object BillingRoutes : Routes {
    override fun register(server: BackendServer) {
        server.route("POST", "billing/payments") { r ->
            val user = r.requireUser()
            val amount = r.body["amount"]?.asLong ?: throw ApiError(400, "Missing amount")
            val payment = JsonObject().apply {
                addProperty("id", "pay_standin_" + (server.array("payments").size() + 1))
                addProperty("userId", user["id"].asInt)
                addProperty("amount", amount)
                addProperty("refId", r.body["refId"]?.takeIf { !it.isJsonNull }?.asString)
                addProperty("status", "paid")
            }
            server.array("payments").add(payment)
            server.log("billing: payment ${payment["id"].asString} of $amount for ${payment["refId"]}")
            JsonObject().apply { addProperty("paymentId", payment["id"].asString) }
        }
    }
}
