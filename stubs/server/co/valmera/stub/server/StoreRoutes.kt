/*
 * Backend stand-in (see BackendServer): the course store. Course detail and overview, content,
 * coupons and bundles, orders and carts, payment verification (only a payment that the billing
 * stand-in recorded as paid, for the order's own amount, is accepted), subscriptions, receipts.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object StoreRoutes : Routes {
    override fun register(server: BackendServer) {
        server.route("GET", "store/courses/{courseId}") { r ->
            val user = r.requireUser()
            val course = course(server, r.intParam("courseId"))
            val subscription = subscription(server, user, course["id"].asInt)
            JsonObject().apply {
                listOf("id", "name", "description", "thumbnail", "lifetime", "expiryDateValue", "expiryDateType",
                    "batches", "price", "discount", "tncUrl", "shareUrl").forEach { add(it, course[it]) }
                addProperty("totalPayableAmount", payable(course))
                addProperty("isPurchased", if (subscription != null) 1 else 0)
                addProperty("receiptDate", subscription?.get("date")?.asString)
                addProperty("receiptUrl", subscription?.let { server.url + "store/receipts/" + it["orderId"].asString })
            }
        }

        server.route("POST", "store/courses/{courseId}/payments/verify") { r ->
            val user = r.requireUser()
            val course = course(server, r.intParam("courseId"))
            val order = newOrder(server, user, listOf(course["id"].asInt), null)
            pay(server, user, order, r.body)
            JsonObject().apply { addProperty("message", "Course purchased") }
        }

        server.route("GET", "store/courses/{courseId}/overview") { r ->
            val user = r.requireUser()
            val course = course(server, r.intParam("courseId"))
            val purchased = subscription(server, user, course["id"].asInt) != null
            val price = course["price"].asLong
            val discount = course["discount"].asLong
            val model = JsonObject().apply {
                add("details", JsonObject().apply {
                    addProperty("name", course["name"].asString)
                    addProperty("description", course["description"].asString)
                    add("thumbnail", course["thumbnail"])
                    addProperty("discount", if (price == 0L) 0f else discount * 100f / price)
                })
                add("metadata", JsonObject().apply {
                    addProperty("isPurchased", if (purchased) 1 else 0)
                    addProperty("isRecommendedCourseAvailable", if (course["bundle"].asJsonArray.size() > 0) 1 else 0)
                    addProperty("isPmsEnabled", 0)
                })
                add("priceDetails", JsonObject().apply {
                    addProperty("coursePrice", price.toFloat())
                    addProperty("discount", discount.toFloat())
                    addProperty("isPreview", if (purchased) 0 else 1)
                    addProperty("totalPayableAmount", payable(course))
                    addProperty("totalAmount", price)
                })
                add("states", server.array("storeStates"))
            }
            JsonObject().apply { add("data", JsonObject().apply { add("overViewCourseModel", model) }) }
        }

        server.route("GET", "store/courses/{courseId}/content") { r ->
            val user = r.requireUser()
            val courseId = course(server, r.intParam("courseId"))["id"].asInt
            if (subscription(server, user, courseId) == null) throw ApiError(403, "Buy this course to see its content")
            fun contents(folderId: Int) = JsonArray().apply {
                server.list("storeContents").filter { it["courseId"].asInt == courseId && it["folderId"].asInt == folderId }
                    .forEach { add(it) }
            }
            JsonObject().apply {
                add("folders", JsonArray().apply {
                    server.list("storeFolders").filter { it["courseId"].asInt == courseId }.forEach {
                        add(it.deepCopy().apply { add("contents", contents(it["id"].asInt)) })
                    }
                })
                add("contents", contents(-1))
            }
        }

        server.route("GET", "store/courses/{courseId}/coupons") { r ->
            r.requireUser()
            val ids = courseIds(server, r.intParam("courseId"), r.query["courseIds"])
            val total = ids.sumOf { payable(course(server, it)) }
            val coupon = bestCoupon(server, ids)
            val off = coupon?.let { total * it["percentOff"].asLong / 100 } ?: 0L
            val rows = JsonArray().apply {
                add(row("Courses (${ids.size})", total))
                if (coupon != null) add(row("Coupon ${coupon["code"].asString}", -off))
                add(row("Total payable", total - off))
            }
            JsonObject().apply {
                add("data", JsonObject().apply {
                    add("label", JsonObject().apply {
                        addProperty("text", coupon?.get("code")?.asString)
                        addProperty("redeemId", coupon?.get("redeemId")?.asString)
                        add("submitButton", JsonObject().apply {
                            addProperty("text", "Pay ${total - off}")
                            addProperty("value", total - off)
                        })
                    })
                    add("couponsList", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("code", coupon?.get("code")?.asString)
                            add("priceDetails", rows)
                        })
                    })
                })
            }
        }

        server.route("GET", "store/courses/{courseId}/bundle") { r ->
            r.requireUser()
            val course = course(server, r.intParam("courseId"))
            val courses = JsonArray()
            course["bundle"].asJsonArray.forEach { id ->
                val c = course(server, id.asInt)
                courses.add(JsonObject().apply {
                    listOf("id", "name", "description", "thumbnail", "price").forEach { add(it, c[it]) }
                    addProperty("finalPrice", payable(c))
                })
            }
            JsonObject().apply { add("data", JsonObject().apply { add("courses", courses) }) }
        }

        server.route("GET", "store/payment-methods") { r ->
            r.requireUser()
            val code = server.state.getAsJsonObject("org")["paymentGatewayCode"]?.asInt ?: 1
            JsonObject().apply {
                add("data", JsonObject().apply { add("response", JsonObject().apply { addProperty("defaultGatewayCode", code) }) })
            }
        }

        server.route("POST", "store/orders") { r ->
            val user = r.requireUser()
            val course = course(server, r.body["courseId"]?.takeIf { !it.isJsonNull }?.asInt ?: throw ApiError(400, "Missing courseId"))
            val ids = (listOf(course["id"].asInt) + (r.body["courseIds"]?.asJsonArray?.map { it.asInt } ?: emptyList())).distinct()
            ids.forEach { course(server, it) }
            orderAnswer(newOrder(server, user, ids, r.body["couponCode"]?.takeIf { !it.isJsonNull }?.asString))
        }

        server.route("PUT", "store/orders/{orderId}/courses") { r ->
            val user = r.requireUser()
            val order = order(server, user, r.param("orderId"))
            // The courses sent join those the order holds; the order is priced from them all.
            val ids = (order["courseIds"].asJsonArray.map { it.asInt } +
                (r.body["courseIds"]?.asJsonArray?.map { it.asInt } ?: throw ApiError(400, "Missing courseIds"))).distinct()
            ids.forEach { course(server, it) }
            order.add("courseIds", JsonArray().apply { ids.forEach { add(it) } })
            order.addProperty("amount", orderAmount(server, ids))
            orderAnswer(order)
        }

        server.route("POST", "store/orders/{orderId}/verify") { r ->
            val user = r.requireUser()
            val order = order(server, user, r.param("orderId"))
            pay(server, user, order, r.body)
            JsonObject().apply { addProperty("message", "Courses purchased") }
        }

        server.route("POST", "store/carts") { r ->
            val user = r.requireUser()
            val orderId = r.body["orderId"]?.takeIf { !it.isJsonNull }?.asString
            val order = if (orderId != null) order(server, user, orderId) else newOrder(server, user,
                listOf(course(server, r.body["courseId"]?.asInt ?: throw ApiError(400, "Missing courseId"))["id"].asInt),
                r.body["couponCode"]?.takeIf { !it.isJsonNull }?.asString)
            JsonObject().apply {
                addProperty("orderId", order["id"].asString)
                addProperty("gatewayOrderId", order["gatewayOrderId"].asString)
                addProperty("gatewayKey", "rzp_standin")
                addProperty("gatewayTimeout", 900)
                addProperty("gatewayCode", server.state.getAsJsonObject("org")["paymentGatewayCode"]?.asInt ?: 1)
            }
        }

        server.route("POST", "store/payments/start") { r ->
            val user = r.requireUser()
            val course = course(server, r.body["courseId"]?.asInt ?: throw ApiError(400, "Missing courseId"))
            val order = newOrder(server, user, listOf(course["id"].asInt), r.body["couponCode"]?.takeIf { !it.isJsonNull }?.asString)
            JsonObject().apply {
                addProperty("gatewayId", r.body["gatewayCode"]?.takeIf { !it.isJsonNull }?.asInt ?: 1)
                addProperty("orderId", order["id"].asString)
                add("payload", JsonObject().apply { addProperty("redirect_url", server.url + "store/checkout/" + order["id"].asString) })
            }
        }

        server.route("POST", "store/subscriptions/verify") { r ->
            val user = r.requireUser()
            val order = order(server, user, r.body["orderId"]?.asString ?: throw ApiError(400, "Missing orderId"))
            pay(server, user, order, r.body)
            JsonObject().apply { addProperty("message", "Course purchased") }
        }

        server.route("GET", "store/receipts/{orderId}") { r ->
            val user = r.requireUser()
            val order = order(server, user, r.param("orderId"))
            if (order["status"].asString != "paid") throw ApiError(404, "No receipt for this order")
            ("Receipt ${order["id"].asString}\nCourses ${order["courseIds"]}\nAmount ${order["amount"].asLong}\n" +
                "Payment ${order["paymentId"].asString}\n").toByteArray()
        }

        server.route("GET", "store/filters/{typeId}") { r ->
            r.requireUser()
            val typeId = r.intParam("typeId")
            val search = r.query["search"]?.lowercase()
            val offset = r.query["offset"]?.toIntOrNull() ?: 0
            val limit = r.query["limit"]?.toIntOrNull() ?: 20
            val values = server.list("storeFilterValues").filter { it["typeId"].asInt == typeId }
                .filter { search == null || it["name"].asString.lowercase().contains(search) }
            JsonObject().apply {
                add("data", JsonObject().apply {
                    add("list", JsonArray().apply { values.drop(offset).take(limit).forEach { v ->
                        add(JsonObject().apply { add("id", v["id"]); add("name", v["name"]) })
                    } })
                    addProperty("hasMore", if (offset + limit < values.size) 1 else 0)
                })
            }
        }

        server.route("GET", "store/courses/{courseId}/recipients") { r ->
            r.requireUser()
            course(server, r.intParam("courseId"))
            JsonArray().apply {
                server.users().map { it.asJsonObject }.filter { it["role"].asString == "student" }.forEach { u ->
                    add(JsonObject().apply { add("id", u["id"]); add("name", u["name"]); add("mobile", u["mobile"]) })
                }
            }
        }

        server.route("POST", "store/courses/{courseId}/recommendations") { r ->
            val user = r.requireUser()
            val course = course(server, r.intParam("courseId"))
            val title = r.body["title"]?.asString?.trim().orEmpty()
            val text = r.body["text"]?.asString?.trim().orEmpty()
            if (title.isEmpty()) throw ApiError(400, "Please enter a title")
            if (text.isEmpty()) throw ApiError(400, "Please enter a message")
            val recipients = r.body["recipients"]?.asJsonArray?.map { it.asInt }?.distinct().orEmpty()
            if (recipients.isEmpty()) throw ApiError(400, "Please select at least one recipient")
            recipients.forEach { id ->
                val to = server.user(id) ?: throw ApiError(404, "Recipient not found")
                server.array("storeRecommendations").add(JsonObject().apply {
                    addProperty("id", server.array("storeRecommendations").size() + 1)
                    addProperty("courseId", course["id"].asInt)
                    addProperty("fromUserId", user["id"].asInt)
                    addProperty("userId", id)
                    addProperty("title", title)
                    addProperty("text", text)
                })
                if (r.body["sendSms"]?.asInt == 1) server.log("SMS to ${to["mobile"].asString}: $title - $text")
            }
            JsonObject().apply { addProperty("message", "Course recommended to ${recipients.size} users") }
        }

        server.route("POST", "store/events") { r ->
            val user = r.requireUser()
            server.log("store event ${r.body["eventId"]} by user ${user["id"]}: ${r.body}")
            JsonObject().apply { addProperty("message", "logged") }
        }
    }

    private fun course(server: BackendServer, id: Int): JsonObject =
        server.list("storeCourses").firstOrNull { it["id"].asInt == id } ?: throw ApiError(404, "Course not found")

    /** What a course costs after its own discount. */
    private fun payable(course: JsonObject): Long = course["price"].asLong - course["discount"].asLong

    private fun subscription(server: BackendServer, user: JsonObject, courseId: Int): JsonObject? =
        server.list("storeSubscriptions").firstOrNull { it["userId"].asInt == user["id"].asInt && it["courseId"].asInt == courseId }

    private fun courseIds(server: BackendServer, courseId: Int, extra: String?): List<Int> =
        (listOf(course(server, courseId)["id"].asInt) +
            (extra ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }.onEach { course(server, it) }).distinct()

    /** The coupon with the largest cut that the courses [ids] qualify for, or null. */
    private fun bestCoupon(server: BackendServer, ids: List<Int>): JsonObject? =
        server.list("storeCoupons").filter { c ->
            ids.size >= c["minCourses"].asInt && ids.all { id -> c["courseIds"].asJsonArray.any { it.asInt == id } }
        }.maxByOrNull { it["percentOff"].asInt }

    private fun orderAmount(server: BackendServer, ids: List<Int>): Long {
        val total = ids.sumOf { payable(course(server, it)) }
        return total - (bestCoupon(server, ids)?.let { total * it["percentOff"].asLong / 100 } ?: 0L)
    }

    private fun row(text: String, value: Long) = JsonObject().apply {
        addProperty("text", text)
        addProperty("value", value.toString())
    }

    private fun newOrder(server: BackendServer, user: JsonObject, ids: List<Int>, couponCode: String?): JsonObject {
        val n = server.array("storeOrders").size() + 1
        val order = JsonObject().apply {
            addProperty("id", "order_$n")
            addProperty("gatewayOrderId", "gw_order_$n")
            addProperty("userId", user["id"].asInt)
            add("courseIds", JsonArray().apply { ids.forEach { add(it) } })
            addProperty("amount", orderAmount(server, ids))
            addProperty("couponCode", couponCode)
            addProperty("status", "created")
        }
        server.array("storeOrders").add(order)
        server.log("store order ${order["id"].asString} for user ${user["id"]}: courses $ids, amount ${order["amount"]}")
        return order
    }

    private fun order(server: BackendServer, user: JsonObject, id: String): JsonObject =
        server.list("storeOrders").firstOrNull { it["id"].asString == id && it["userId"].asInt == user["id"].asInt }
            ?: throw ApiError(404, "Order not found")

    private fun orderAnswer(order: JsonObject) = JsonObject().apply {
        addProperty("orderId", order["id"].asString)
        addProperty("gatewayOrderId", order["gatewayOrderId"].asString)
        addProperty("amount", order["amount"].asLong)
        addProperty("timeout", 900)
    }

    /**
     * Settles [order] with the payment that [body] names: the billing stand-in must have recorded
     * it as paid, for the order's amount, and it is used once. Each course of the order becomes
     * the user's subscription; a state sent as the default (isDefaultState) becomes the user's.
     */
    private fun pay(server: BackendServer, user: JsonObject, order: JsonObject, body: JsonObject) {
        if (order["status"].asString == "paid") throw ApiError(409, "This order is already paid")
        val paymentId = body["paymentId"]?.takeIf { !it.isJsonNull }?.asString ?: throw ApiError(400, "Missing paymentId")
        val payment = server.list("payments").firstOrNull { it["id"].asString == paymentId }
            ?: throw ApiError(402, "Payment not found")
        if (payment["status"]?.asString != "paid" || payment["used"]?.asBoolean == true)
            throw ApiError(402, "Payment not completed")
        if (payment["amount"].asLong != order["amount"].asLong) throw ApiError(402, "Payment amount does not match the order")
        payment.addProperty("used", true)
        order.addProperty("status", "paid")
        order.addProperty("paymentId", paymentId)
        if (body["isDefaultState"]?.asBoolean == true) user.addProperty("state", body["stateName"]?.asString)
        val date = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())
        order["courseIds"].asJsonArray.forEach { id ->
            if (subscription(server, user, id.asInt) == null) server.array("storeSubscriptions").add(JsonObject().apply {
                addProperty("userId", user["id"].asInt)
                addProperty("courseId", id.asInt)
                addProperty("orderId", order["id"].asString)
                addProperty("amount", order["amount"].asLong)
                addProperty("date", date)
            })
        }
        server.log("store order ${order["id"].asString} paid with $paymentId")
    }
}
