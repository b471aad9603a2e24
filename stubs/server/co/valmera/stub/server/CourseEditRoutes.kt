/*
 * Backend stand-in (see BackendServer): a store course's overview for its editor, the GST slabs,
 * the store's categories and the course update (uploads: FileRoutes).
 */
package co.valmera.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object CourseEditRoutes : Routes {

    override fun register(server: BackendServer) {
        server.route("GET", "store/tax-slabs") { r ->
            r.requireUser()
            mapOf("data" to server.array("taxSlabs"))
        }

        server.route("GET", "store/categories") { r ->
            r.requireUser()
            mapOf("data" to server.array("storeCategories"))
        }

        server.route("GET", "store/courses/{courseId}/edit-overview") { r ->
            val user = r.requireUser()
            val course = course(server, r.intParam("courseId"))
            mapOf("data" to mapOf("overViewCourseModel" to overview(server, course, user["id"].asInt)))
        }

        server.route("PUT", "store/courses/{courseId}") { r ->
            val userId = r.requireUser()["id"].asInt
            val course = course(server, r.intParam("courseId"))
            val own = course["tutorId"].asInt == userId
            if (!own && !isReseller(course, userId)) throw ApiError(403, "You can't edit this course")
            update(server, course, r.body, own)
            server.log("course ${course["id"]} updated by $userId")
            mapOf("message" to "Course updated successfully")
        }
    }

    fun course(server: BackendServer, id: Int): JsonObject =
        server.list("storeCourses").firstOrNull { it["id"].asInt == id } ?: throw ApiError(404, "Course not found")

    private fun isReseller(course: JsonObject, userId: Int) =
        course.getAsJsonArray("resellerIds")?.any { it.asInt == userId } == true

    private fun permission(course: JsonObject, key: String): Int =
        course.getAsJsonArray("resellPermissions")?.map { it.asJsonObject }?.firstOrNull { it["key"].asString == key }?.get("status")?.asInt ?: 0

    private fun overview(server: BackendServer, c: JsonObject, userId: Int): Map<String, Any?> {
        val own = c["tutorId"].asInt == userId
        val flag = { key: String -> if (own) 1 else permission(c, key) }
        val categories = c.getAsJsonObject("categoryMap").entrySet().mapNotNull { (catId, subIds) ->
            val cat = server.list("storeCategories").firstOrNull { it["id"].asString == catId } ?: return@mapNotNull null
            val ids = subIds.asJsonArray.map { it.asInt }
            mapOf("id" to cat["id"].asInt, "name" to cat["name"].asString,
                "subCat" to cat.getAsJsonArray("subCat").filter { it.asJsonObject["id"].asInt in ids })
        }
        val shareable = c["isShareable"].asInt
        return mapOf(
            "details" to mapOf("name" to c["name"], "description" to c["description"], "thumbnail" to c["thumbnail"]),
            "metadata" to mapOf(
                "isOwn" to if (own) 1 else 0, "isReselling" to if (own) 0 else 1,
                "taxGSTEnabled" to c["taxGSTEnabled"], "taxGSTValue" to c["taxGSTValue"], "enableTax" to 1,
                "price" to c["price"], "discount" to c["discount"],
                "isPhysicalDeliveryEnabled" to c["isPhysicalDeliveryEnabled"], "tentativeDeliveryDays" to c["tentativeDeliveryDays"],
                "isShareable" to shareable, "isNameEditable" to flag("name"), "isDescriptionEditable" to flag("description"),
                "isImageEditable" to flag("image"), "isPriceEditable" to flag("price"),
                "canEditPermissions" to if (own) 1 else 0, "isDocDownloadable" to c["isDocDownloadable"],
                "enableHandlingFee" to 1, "contentMarketAccessStatus" to 1,
                "hasCoupon" to if (server.list("storeCoupons").any { cp -> cp.getAsJsonArray("courseIds")?.any { it.asInt == c["id"].asInt } == true }) 1 else 0
            ),
            "priceDetails" to mapOf(
                "handlingFactor" to c["handlingFactor"], "ifFeeHandledByTutor" to c["ifFeeHandledByTutor"],
                "coursePrice" to c["price"], "discount" to c["discount"],
                "resalePricing" to mapOf("priceShare" to c["priceShare"].asString, "minPrice" to c["minPrice"].asString,
                    "resellerMinimumPrice" to c["minPrice"].asString)
            ),
            "duration" to mapOf("isLifetime" to c["lifetime"], "isExpiryFixed" to c["isExpiryFixed"],
                "fixedExpiryDate" to c["fixedExpiryDate"], "expiryDateValue" to c["expiryDateValue"], "expiryDateType" to c["expiryDateType"]),
            "taxDetails" to mapOf("ifInclude" to c["taxGSTEnabled"]),
            "videoRestrictionModel" to mapOf("isWebVideoAllowed" to c["isWebVideoAllowed"], "isVideoRestricted" to c["isVideoRestricted"],
                "videoMaxCount" to c["videoMaxCount"], "videoMaxDuration" to c["videoMaxDuration"]),
            "samplingData" to mapOf("headerText" to "Preview", "showNewIcon" to 1, "text" to "Let students preview this course",
                "isEnabled" to c["isSamplingEnabled"], "isEditable" to 1, "showHint" to 1,
                "hintText" to "Students can watch the first minutes of each video before buying"),
            "categories" to categories,
            "createdBy" to mapOf("sharedPermissions" to c.getAsJsonArray("resellPermissions")),
            "installments" to mapOf("isInstallmentEnabled" to c["isInstallmentEnabled"], "isInstallmentActive" to c["isInstallmentActive"])
        )
    }

    private fun update(server: BackendServer, c: JsonObject, b: JsonObject, own: Boolean) {
        val may = { key: String -> own || permission(c, key) == 1 }
        val name = b["name"]?.asString?.trim()
        if (name != null && may("name")) {
            if (name.length < 4) throw ApiError(400, "Name can't be less than 4 characters")
            c.addProperty("name", name)
        }
        if (may("description")) b["description"]?.let { c.add("description", it) }
        if (may("image")) b["imageUrl"]?.let { c.add("thumbnail", it) }
        if (may("price") && b.has("price")) {
            val price = b["price"].asDouble
            val discount = b["discount"]?.asDouble ?: 0.0
            if (price <= 0 || discount < 0 || discount >= price) throw ApiError(400, "Please enter a correct price")
            if (!own && price - discount < c["minPrice"].asDouble) throw ApiError(400, "The selling price is below the reseller minimum")
            c.addProperty("price", whole(price))
            c.addProperty("discount", whole(discount))
        }
        when {
            b["lifetime"]?.asInt == 1 -> c.addProperty("lifetime", 1)
            b["isExpiryFixed"]?.asInt == 1 -> {
                c.addProperty("lifetime", 0); c.addProperty("isExpiryFixed", 1); c.add("fixedExpiryDate", b["fixedExpiryDate"])
            }
            b.has("dateValue") -> { c.addProperty("lifetime", 0); c.addProperty("isExpiryFixed", 0) }
        }
        if (b.has("dateValue")) { c.add("expiryDateValue", b["dateValue"]); c.add("expiryDateType", b["dateType"]) }
        if (own) {
            listOf("isWebVideoAllowed", "isShareable", "isVideoRestricted", "isSamplingEnabled", "isDocDownloadable",
                "isPhysicalDeliveryEnabled", "tentativeDeliveryDays", "ifFeeHandledByTutor").forEach { k -> b[k]?.let { c.add(k, it) } }
            b["taxGSTEnabled"]?.let { c.add("taxGSTEnabled", it) }
            b["taxGSTValue"]?.let { c.add("taxGSTValue", it) }
            b.getAsJsonObject("videoRestrictions")?.let { v ->
                c.add("videoMaxCount", v["maxCount"]); c.add("videoMaxDuration", v["maxDuration"])
            }
            b.getAsJsonObject("sharedPermissions")?.let { s ->
                c.addProperty("minPrice", s["minPrice"].asInt)
                c.addProperty("priceShare", s["priceShare"].asInt)
                c.getAsJsonArray("resellPermissions")?.forEach { p ->
                    val o = p.asJsonObject
                    s[o["key"].asString]?.let { o.add("status", it) }
                }
            }
            b.getAsJsonObject("categoryMap")?.let { m ->
                if (m.size() == 0) throw ApiError(400, "At least one category is required")
                c.add("categoryMap", m)
            }
        }
    }

    private fun whole(x: Double): Number = if (x % 1 == 0.0) x.toLong() else x
}
