/*
 * Backend stand-in (see BackendServer): the tutor's coupons. Percentage check, code
 * availability, create and edit, the store's courses a coupon can cover (filters, search, pages),
 * a coupon's course list rebuilt from the screen's action log, its details, active toggle, delete
 * (refused while active; the record stays readable, marked deleted, out of the list and closed to
 * changes), limits, history, usage, students and courses, and the coupon list.
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object CouponRoutes : Routes {

    private fun requireTutor(r: Request): JsonObject = r.requireUser().also {
        if (it["role"].asString != "tutor") throw ApiError(403, "Only a tutor can manage coupons")
    }

    private fun coupon(server: BackendServer, code: String): JsonObject =
        server.list("coupons").firstOrNull { it["code"].asString.equals(code, true) }
            ?: throw ApiError(404, "Coupon $code not found")

    /** The coupon of [code] as its creator may change it. */
    private fun ownCoupon(server: BackendServer, r: Request): JsonObject = coupon(server, r.param("code")).also {
        if (it["createdBy"].asInt != requireTutor(r)["id"].asInt) throw ApiError(403, "This coupon was created by another tutor")
        if (it["deleted"]?.asBoolean == true) throw ApiError(400, "Coupon ${it["code"].asString} was deleted")
    }

    private fun history(server: BackendServer, r: Request, coupon: JsonObject, action: String) {
        val entries = coupon.getAsJsonArray("history") ?: JsonArray().also { coupon.add("history", it) }
        entries.add(JsonObject().apply {
            addProperty("action", action)
            addProperty("by", r.requireUser()["name"].asString)
            addProperty("at", System.currentTimeMillis().toString())
        })
        server.log("coupon ${coupon["code"].asString}: $action")
    }

    private fun price(course: JsonObject) = course["price"].asLong - course["discount"].asLong

    private fun bounds(value: String?): List<Long>? =
        value?.trim('[', ']')?.split(",")?.mapNotNull { it.trim().toLongOrNull() }?.takeIf { it.size == 2 }

    /** The store's courses that [filters] (keys as the app sends them) and [search] leave. */
    private fun courses(server: BackendServer, filters: Map<String, String>, search: String?): List<JsonObject> {
        val subCategories = server.list("storeCategories").flatMap { c -> c.getAsJsonArray("subCat").map { it.asJsonObject } }
        val chosen = filters["categories"]?.trim('[', ']')?.split(",")?.filter { it.isNotBlank() }
        return server.list("storeCourses").filter { course ->
            val p = price(course)
            listOf("priceRange", "coursePrice").all { key -> bounds(filters[key])?.let { p >= it[0] && p <= it[1] } ?: true } &&
                (search.isNullOrBlank() || course["name"].asString.contains(search, true)) &&
                (chosen == null || course.getAsJsonObject("categoryMap").entrySet().flatMap { it.value.asJsonArray.map { id -> id.asInt } }
                    .any { id -> subCategories.any { it["id"].asInt == id && it["name"].asString.replace(" ", "") in chosen } })
        }
    }

    /** The courses that the screen's action log (filters, search, checks, select all) ends with. */
    private fun replay(server: BackendServer, log: JsonArray): JsonArray {
        var filters = emptyMap<String, String>()
        var search: String? = null
        val selected = LinkedHashSet<Int>()
        log.map { it.asJsonObject }.forEach { e ->
            val data = e["data"]?.takeUnless { it.isJsonNull }?.asString ?: ""
            when (e["event"]?.asString) {
                "FILTER" -> filters = JsonParser.parseString(data).asJsonObject.entrySet()
                    .associate { it.key to it.value.asString.let { v -> if (v.startsWith("[")) v else "[$v]" } }
                "SEARCH" -> search = data
                "SELECT_ALL" -> selected.addAll(courses(server, filters, search).map { it["id"].asInt })
                "DESELECT_ALL" -> selected.clear()
                "CHECK" -> data.toIntOrNull()?.let { selected.add(it) }
                "UNCHECK" -> data.toIntOrNull()?.let { selected.remove(it) }
            }
        }
        return JsonArray().also { a -> selected.forEach { a.add(it) } }
    }

    private fun checkPercent(server: BackendServer, percent: Double): Boolean =
        percent > 0 && percent <= server.state.getAsJsonObject("couponSettings")["maxPercent"].asDouble

    /** Takes the coupon's terms from [body] (the app's coupon model). */
    private fun applyTerms(server: BackendServer, coupon: JsonObject, body: JsonObject) {
        val name = body["name"]?.asString?.trim() ?: ""
        if (name.length < 3) throw ApiError(400, "Enter a name of at least 3 characters")
        val type = body["discountType"]?.asString
        val amount = body["amount"]?.asDouble ?: 0.0
        if (type != "FLAT" && type != "PERCENTAGE") throw ApiError(400, "Choose a discount type")
        if (type == "PERCENTAGE" && !checkPercent(server, amount) || amount <= 0) throw ApiError(400, "Invalid discount amount")
        listOf("name", "discountType", "creditMode", "amount", "maxAmount", "startDateTime", "endDateTime", "minimumCartValueAllowed",
            "active", "couponType", "applicableToAllStudents", "isApplicableToAllCourses", "totalLimit", "userLimit", "isVisible")
            .forEach { key -> body[key]?.let { coupon.add(key, it) } }
        if (!coupon.has("active")) coupon.addProperty("active", true)
        val all = coupon["isApplicableToAllCourses"]?.asBoolean ?: true
        val log = body["appliedFiltersCourses"]?.takeUnless { it.isJsonNull }?.asJsonArray
        val courseIds: JsonElement = when {
            all -> JsonNull.INSTANCE
            log == null -> JsonArray()
            else -> replay(server, log).also { if (it.size() == 0) throw ApiError(400, "Select at least one course, or skip") }
        }
        coupon.add("courseIds", courseIds)
        if (!coupon.has("studentIds")) coupon.add("studentIds", JsonArray())
        body["studentIds"]?.takeIf { it.isJsonArray }?.let { coupon.add("studentIds", it) }
    }

    private fun base(coupon: JsonObject?) = JsonObject().apply {
        add("data", JsonObject().apply { add("coupon", coupon?.deepCopy()?.apply { remove("history") } ?: JsonNull.INSTANCE) })
    }

    private fun used(server: BackendServer, code: String) = server.list("couponUsages").filter { it["code"].asString == code }

    private fun limitText(value: Int) = if (value == -1) "No limit" else value.toString()

    private fun row(title: String, value: String) = JsonObject().apply { addProperty("title", title); addProperty("value", value) }

    /** The coupon as its details screen shows it, computed from its terms and use. */
    private fun details(server: BackendServer, c: JsonObject): JsonObject {
        val code = c["code"].asString
        val now = System.currentTimeMillis()
        val end = c["endDateTime"].asString.toLong()
        val total = c["totalLimit"].asInt
        val uses = used(server, code)
        val status = when {
            !c["active"].asBoolean -> listOf("Inactive", "#9E9E9E", "INACTIVE")
            c["startDateTime"].asString.toLong() > now -> listOf("Coming soon", "#F9A825", "COMING_SOON")
            end != -1L && end < now -> listOf("Expired", "#E53935", "EXPIRED")
            total != -1 && uses.size >= total -> listOf("Exhausted", "#E53935", "EXHAUSTED")
            else -> listOf("Active", "#52B062", "ACTIVE")
        }
        val percent = c["discountType"].asString == "PERCENTAGE"
        val amount = c["amount"].asDouble.toLong()
        val isPrivate = c["couponType"].asString == "PRIVATE"
        val courseIds = c["courseIds"]
        val creator = server.user(c["createdBy"].asInt)
        return JsonObject().apply {
            add("data", JsonObject().apply {
                addProperty("amount", if (percent) "$amount% OFF" else "₹$amount OFF")
                addProperty("discountValue", c["amount"].asFloat)
                addProperty("created_by", c["createdBy"].asInt.toString())
                addProperty("couponCreatedBy", "Created by " + (creator?.get("name")?.asString ?: ""))
                addProperty("couponName", c["name"].asString)
                addProperty("startTime", c["startDateTime"].asString)
                addProperty("endTime", c["endDateTime"].asString)
                if (status[2] == "EXHAUSTED") add("usageExhaustedInfo", JsonObject().apply {
                    addProperty("subtitle", "All $total uses of this coupon are over")
                    addProperty("bgColor", "#E53935")
                })
                add("studentType", JsonObject().apply {
                    addProperty("typeName", if (isPrivate) "Private" else "Public")
                    addProperty("typeColor", if (isPrivate) "#8E24AA" else "#1E88E5")
                    addProperty("type", if (isPrivate) "Private" else "Public")
                })
                add("couponStatus", JsonObject().apply {
                    addProperty("text", status[0]); addProperty("color", status[1]); addProperty("type", status[2])
                })
                add("fieldCouponCode", JsonObject().apply { addProperty("title", "Coupon code"); addProperty("text", code) })
                add("couponDetailsTable", JsonArray().apply {
                    add(row("Usage till date", uses.size.toString()))
                    add(row("Total students", if (isPrivate) c.getAsJsonArray("studentIds").size().toString() else "All"))
                    add(row("Assigned courses", if (courseIds.isJsonNull) "All" else courseIds.asJsonArray.size().toString()))
                    add(row("Minimum order value", c["minimumCartValueAllowed"].asDouble.toLong().toString()))
                    add(row("Overall usage limit", limitText(total)))
                    add(row("Usage per student", limitText(c["userLimit"].asInt)))
                })
            })
        }
    }

    private fun status(key: String, value: Any) = JsonObject().apply {
        add("data", JsonObject().apply { if (value is Boolean) addProperty(key, value) else addProperty(key, value.toString()) })
    }

    private fun lines(items: List<String>) = JsonObject().apply {
        add("data", JsonArray().also { a -> items.forEach { a.add(it) } })
    }

    override fun register(server: BackendServer) {
        server.route("POST", "coupons/validate") { r ->
            requireTutor(r)
            val valid = checkPercent(server, r.body["percent"]?.asDouble ?: 0.0)
            JsonObject().apply { add("data", JsonObject().apply { addProperty("isValid", valid) }) }
        }
        server.route("GET", "coupons/availability") { r ->
            requireTutor(r)
            val code = r.query["code"]?.trim() ?: ""
            base(server.list("coupons").firstOrNull { it["code"].asString.equals(code, true) })
        }
        server.route("GET", "coupons/students") { r ->
            requireTutor(r)
            JsonObject().apply {
                add("data", JsonArray().apply {
                    server.list("users").filter { it["role"].asString == "student" }
                        .forEach { u -> add(JsonObject().apply { add("id", u["id"]); add("name", u["name"]) }) }
                })
            }
        }
        server.route("GET", "coupons/courses") { r ->
            requireTutor(r)
            val offset = r.query["offset"]?.toIntOrNull() ?: 0
            val limit = r.query["limit"]?.toIntOrNull() ?: 10
            val found = courses(server, r.query, r.query["search"])
            JsonObject().apply {
                add("courseList", JsonObject().apply {
                    add("courses", JsonArray().apply {
                        found.drop(offset).take(limit).forEach { c ->
                            add(JsonObject().apply { add("id", c["id"]); add("name", c["name"]); addProperty("price", price(c)) })
                        }
                    })
                    addProperty("hasMore", offset + limit < found.size)
                })
            }
        }
        server.route("GET", "coupons/filters/{tabCategoryId}") { r ->
            requireTutor(r)
            val names = server.list("storeCategories").flatMap { c -> c.getAsJsonArray("subCat").map { it.asJsonObject["name"].asString } }
            val max = server.list("storeCourses").maxOf { price(it) }
            fun options(values: List<String>) = JsonArray().apply { values.forEach { v -> add(JsonObject().apply { addProperty("name", v) }) } }
            JsonObject().apply {
                add("data", JsonObject().apply {
                    add("filters", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("title", "CATEGORY"); addProperty("key", "categories"); addProperty("type", "Multi")
                            add("options", options(names))
                        })
                        add(JsonObject().apply {
                            addProperty("title", "PRICE RANGE"); addProperty("key", "coursePrice"); addProperty("type", "Range")
                            addProperty("rangeMin", 0); addProperty("rangeMax", max)
                            add("options", options(listOf("0,1000", "1000,$max")))
                        })
                    })
                })
            }
        }
        server.route("POST", "coupons") { r ->
            val user = requireTutor(r)
            val code = r.body["code"]?.asString?.trim()?.uppercase() ?: ""
            if (code.length < 5) throw ApiError(400, "Enter a code of at least 5 characters")
            if (server.list("coupons").any { it["code"].asString.equals(code, true) }) throw ApiError(409, "Coupon code $code is taken")
            val coupon = JsonObject().apply {
                addProperty("code", code)
                addProperty("createdBy", user["id"].asInt)
                addProperty("createdAt", System.currentTimeMillis().toString())
            }
            applyTerms(server, coupon, r.body)
            server.array("coupons").add(coupon)
            history(server, r, coupon, "Created")
            base(coupon)
        }
        server.route("PUT", "coupons/{code}") { r ->
            val coupon = ownCoupon(server, r)
            val terms = coupon.deepCopy()
            applyTerms(server, terms, r.body)
            terms.entrySet().forEach { coupon.add(it.key, it.value) }
            history(server, r, coupon, "Edited")
            base(coupon)
        }
        server.route("GET", "coupons/{code}") { r ->
            requireTutor(r)
            base(coupon(server, r.param("code")))
        }
        server.route("POST", "coupons/{code}/courses") { r ->
            val coupon = ownCoupon(server, r)
            val ids = replay(server, r.body.getAsJsonArray("appliedFiltersCourses") ?: JsonArray())
            if (ids.size() == 0) throw ApiError(400, "Select at least one course")
            coupon.addProperty("isApplicableToAllCourses", false)
            coupon.add("courseIds", ids)
            history(server, r, coupon, "Courses changed")
            base(coupon)
        }
        server.route("GET", "coupons/{code}/details") { r ->
            requireTutor(r)
            details(server, coupon(server, r.param("code")))
        }
        server.route("PUT", "coupons/{code}/status") { r ->
            val coupon = ownCoupon(server, r)
            val active = r.body["active"]?.asBoolean ?: throw ApiError(400, "Missing active")
            coupon.addProperty("active", active)
            history(server, r, coupon, if (active) "Activated" else "Deactivated")
            status("status", if (active) "ACTIVE" else "INACTIVE")
        }
        server.route("DELETE", "coupons/{code}") { r ->
            val coupon = ownCoupon(server, r)
            if (coupon["active"].asBoolean) throw ApiError(400, "An active coupon cannot be deleted")
            coupon.addProperty("deleted", true)
            history(server, r, coupon, "Deleted")
            status("deleted", true)
        }
        server.route("PUT", "coupons/{code}/limits") { r ->
            val coupon = ownCoupon(server, r)
            val body = r.body
            body["minimumCartValueAllowed"]?.asDouble?.let {
                if (it <= 0) throw ApiError(400, "Minimum order value must be more than 0")
                coupon.addProperty("minimumCartValueAllowed", it)
            }
            val total = body["totalLimit"]?.asInt ?: coupon["totalLimit"].asInt
            val perStudent = body["userLimit"]?.asInt ?: coupon["userLimit"].asInt
            if (total == 0 || perStudent == 0) throw ApiError(400, "A limit cannot be 0")
            if (total != -1 && (perStudent == -1 || perStudent > total)) throw ApiError(400, "Usage per student cannot be more than the overall usage")
            coupon.addProperty("totalLimit", total)
            coupon.addProperty("userLimit", perStudent)
            history(server, r, coupon, "Limits changed")
            status("status", "UPDATED")
        }
        server.route("GET", "coupons/{code}/history") { r ->
            requireTutor(r)
            lines((coupon(server, r.param("code")).getAsJsonArray("history") ?: JsonArray()).map { it.asJsonObject }
                .map { "${it["action"].asString} by ${it["by"].asString}" })
        }
        server.route("GET", "coupons/{code}/usage") { r ->
            requireTutor(r)
            lines(used(server, coupon(server, r.param("code"))["code"].asString).map {
                "${server.user(it["studentId"].asInt)?.get("name")?.asString}: ₹${it["discount"].asLong} off order ${it["orderId"].asString}"
            })
        }
        server.route("GET", "coupons/{code}/students") { r ->
            requireTutor(r)
            lines(coupon(server, r.param("code")).getAsJsonArray("studentIds").mapNotNull { server.user(it.asInt)?.get("name")?.asString })
        }
        server.route("GET", "coupons/{code}/courses") { r ->
            requireTutor(r)
            val ids = coupon(server, r.param("code"))["courseIds"]
            lines(server.list("storeCourses").filter { c -> ids.isJsonNull || ids.asJsonArray.any { it.asInt == c["id"].asInt } }
                .map { it["name"].asString })
        }
        server.route("GET", "coupons") { r ->
            val user = requireTutor(r)
            JsonObject().apply {
                add("data", JsonArray().apply {
                    server.list("coupons").filter { it["deleted"]?.asBoolean != true }.forEach { c ->
                        add(JsonObject().apply {
                            add("code", c["code"]); add("name", c["name"]); add("active", c["active"])
                            addProperty("editable", c["createdBy"].asInt == user["id"].asInt)
                        })
                    }
                })
            }
        }
    }
}
