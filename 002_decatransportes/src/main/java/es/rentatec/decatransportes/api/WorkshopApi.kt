/*
 * Validates workshop replies from the server into snapshot and acknowledgement models, and builds
 * the JSON bodies for saving parts, orders and stock movements. Every parse helper throws the same
 * invalid_workshop_response error at the first field that is missing, has the wrong type or is out
 * of range, so a reply is either accepted whole or rejected whole. parseWorkshopSnapshot checks
 * the envelope first. It then parses each list against a row limit and checks id uniqueness and
 * the reported counts. workshopCanDiscardPending decides from a failure whether a queued request
 * may be dropped.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.WorkshopAcknowledgement
import es.rentatec.decatransportes.model.WorkshopMovement
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopOrderStatus
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.WorkshopSnapshot
import es.rentatec.decatransportes.model.workshopTextWithin

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/**
 * Raised by every validation step in this document. Its Nothing type lets callers use it after ?:
 * and inside if without producing a value.
 */
private fun invalidWorkshop(): Nothing = throw DecaApiException(
    "invalid_workshop_response",
    "La respuesta de taller es incompatible. Se conservan los datos anteriores; actualiza antes de guardar.",
    200,
)

/**
 * Accepts a JSON number or a string of decimal digits with an optional minus sign. A number's text
 * must parse as a Long, so 42 and "42" pass while 3.0 and 1e3 fail. The result must then lie
 * within minimum..maximum inclusive, which by default allows only non-negative values.
 */
internal fun JSONObject.integer(key: String, minimum: Long = 0, maximum: Long = Long.MAX_VALUE): Long {
    val value = when (val current = opt(key)) {
        is Number -> current.toString().toLongOrNull()
        is String -> current.takeIf { it.matches(Regex("-?[0-9]+")) }?.toLongOrNull()
        else -> null
    } ?: invalidWorkshop()
    if (value < minimum || value > maximum) invalidWorkshop()
    return value
}

/**
 * Requires a real JSON string that passes workshopTextWithin for the given maximum, so null or a
 * number fails. When allowBlank is false, a blank or whitespace-only value also fails. The value
 * is returned untrimmed.
 */
internal fun JSONObject.text(key: String, maximum: Int, allowBlank: Boolean = true): String {
    val value = opt(key) as? String ?: invalidWorkshop()
    if (!workshopTextWithin(value, maximum) || !allowBlank && value.isBlank()) invalidWorkshop()
    return value
}

/**
 * Only a real JSON boolean passes; the string "true" or the number 1 is rejected.
 */
private fun JSONObject.flag(key: String): Boolean = opt(key) as? Boolean ?: invalidWorkshop()

/**
 * Amounts stay as unsigned strings with exactly two decimals: "12.50" passes, while "12.5" and
 * "-1.00" fail. Line amounts allow up to 8 integer digits and aggregate amounts up to 18.
 */
private fun JSONObject.money(key: String, aggregate: Boolean = false): String {
    val value = opt(key) as? String ?: invalidWorkshop()
    val pattern = if (aggregate) "\\d{1,18}\\.\\d{2}" else "\\d{1,8}\\.\\d{2}"
    if (!value.matches(Regex(pattern))) invalidWorkshop()
    return value
}

/**
 * The reply must carry ok as boolean true, the same company id that was requested, and
 * workshop_api_version exactly 1. A non-positive companyId fails before any field is compared.
 */
private fun JSONObject.workshopEnvelope(companyId: Long) {
    if (companyId <= 0 ||
        opt("ok") != true ||
        integer("company_id", 1) != companyId ||
        integer("workshop_api_version", 1, 1) != 1L
    ) invalidWorkshop()
}

/**
 * A blank value is kept as it is. Any other text, at most 10 characters long, must parse with
 * LocalDate.parse, i.e. in ISO year-month-day form.
 */
private fun JSONObject.date(key: String): String {
    val value = text(key, 10)
    if (value.isNotBlank()) runCatching { LocalDate.parse(value) }.onFailure { invalidWorkshop() }
    return value
}

/**
 * A list longer than maximum is rejected outright rather than cut short, and every element must be
 * a JSON object. Rows are parsed in order.
 */
private fun <T> JSONArray.rows(maximum: Int, parse: (JSONObject) -> T): List<T> {
    if (length() > maximum) invalidWorkshop()
    return (0 until length()).map { index -> parse(optJSONObject(index) ?: invalidWorkshop()) }
}

/**
 * Fails on any repeated id; for example, ids 4, 7, 4 give a set of 2 against a size of 3.
 */
private fun List<Long>.requireUnique() {
    if (toSet().size != size) invalidWorkshop()
}

/**
 * The parts, orders and movements arrays must each be present even when empty. Unlike parts and
 * orders, movements have no reported count to check.
 */
internal fun parseWorkshopSnapshot(json: JSONObject, companyId: Long): WorkshopSnapshot {
    json.workshopEnvelope(companyId)
    val parts = (json.optJSONArray("parts") ?: invalidWorkshop()).rows(1000) {
        WorkshopPart(
            id = it.integer("id", 1),
            revision = it.integer("revision", 1),
            sku = it.text("sku", 80, false),
            name = it.text("name", 180, false),
            location = it.text("location", 120),
            stockQuantity = it.integer("stock_quantity", 0, 1_000_000).toInt(),
            minimumStock = it.integer("minimum_stock", 0, 1_000_000).toInt(),
            unitCost = it.money("unit_cost"),
            active = it.flag("active"),
        )
    }
    val orders = (json.optJSONArray("orders") ?: invalidWorkshop()).rows(500) {
        // The status text is compared with each entry's wire value, and a missing or unknown
        // status rejects the whole reply.
        val status = WorkshopOrderStatus.entries.firstOrNull { status ->
            status.wire == it.text("status", 20, false)
        } ?: invalidWorkshop()
        WorkshopOrder(
            id = it.integer("id", 1),
            revision = it.integer("revision", 1),
            vehicleId = it.integer("vehicle_id", 1),
            vehiclePlate = it.text("vehicle_plate", 30, false),
            title = it.text("title", 180, false),
            status = status,
            plannedDate = it.date("planned_date"),
            odometerKm = it.integer("odometer_km", 0, 1_000_000_000).toInt(),
            labourCost = it.money("labour_cost"),
            partsCost = it.money("parts_cost", true),
            totalCost = it.money("total_cost", true),
            notes = it.text("notes", 2000),
        )
    }
    val movements = (json.optJSONArray("movements") ?: invalidWorkshop()).rows(200) {
        // Delta is signed and limited to ±1,000,000; zero is rejected.
        val delta = it.integer("delta", -1_000_000, 1_000_000).toInt()
        if (delta == 0) invalidWorkshop()
        // order_id accepts 0, unlike the other ids, which must be at least 1.
        WorkshopMovement(
            id = it.integer("id", 1),
            partId = it.integer("part_id", 1),
            partName = it.text("part_name", 180, false),
            orderId = it.integer("order_id", 0),
            delta = delta,
            unitCost = it.money("unit_cost"),
            reason = it.text("reason", 500, false),
            createdAt = it.text("created_at", 40, false),
        )
    }
    // Ids must be unique within each list, but the same id may appear in two different lists.
    parts.map { it.id }.requireUnique()
    orders.map { it.id }.requireUnique()
    movements.map { it.id }.requireUnique()
    val counts = json.optJSONObject("counts") ?: invalidWorkshop()
    // The count's minimum is the number of rows returned, so a total smaller than the list fails.
    // For example, with 1000 parts returned and parts = 1200, the reply passes only if truncated
    // is true.
    val totalParts = counts.integer("parts", parts.size.toLong(), Int.MAX_VALUE.toLong()).toInt()
    val totalOrders = counts.integer("orders", orders.size.toLong(), Int.MAX_VALUE.toLong()).toInt()
    val truncated = json.flag("truncated")
    // Totals above the returned rows are only valid when the server reports truncation.
    if ((totalParts > parts.size || totalOrders > orders.size) && !truncated) invalidWorkshop()
    return WorkshopSnapshot(
        companyId = companyId,
        parts = parts,
        orders = orders,
        movements = movements,
        partCount = totalParts,
        orderCount = totalOrders,
        truncated = truncated,
    )
}

/**
 * result_id must be at least 1, and duplicate is read as a strict boolean and passed through.
 */
internal fun parseWorkshopAcknowledgement(json: JSONObject, companyId: Long): WorkshopAcknowledgement {
    json.workshopEnvelope(companyId)
    return WorkshopAcknowledgement(json.integer("result_id", 1), json.flag("duplicate"))
}

/**
 * Sends the part's fields with trimmed text under a "part" wrapper; stock_quantity is not
 * included.
 */
internal fun workshopPartPayload(part: WorkshopPart) = JSONObject().put("part", JSONObject().apply {
    put("id", part.id)
    put("revision", part.revision)
    put("sku", part.sku.trim())
    put("name", part.name.trim())
    put("location", part.location.trim())
    put("minimum_stock", part.minimumStock)
    put("unit_cost", part.unitCost)
    put("active", part.active)
})

/**
 * Sends the order's fields with trimmed text under an "order" wrapper; vehicle_plate, parts_cost
 * and total_cost are not sent.
 */
internal fun workshopOrderPayload(order: WorkshopOrder) = JSONObject().put("order", JSONObject().apply {
    put("id", order.id)
    put("revision", order.revision)
    put("vehicle_id", order.vehicleId)
    put("title", order.title.trim())
    put("status", order.status.wire)
    put("planned_date", order.plannedDate.trim())
    put("odometer_km", order.odometerKm)
    put("labour_cost", order.labourCost)
    put("notes", order.notes.trim())
})

/**
 * Unlike the part and order payloads, these fields sit at the top level without a wrapper object.
 * WorkshopPendingRequest adds company_id, action and request_key.
 */
internal fun workshopMovementPayload(partId: Long, delta: Int, orderId: Long, reason: String) =
    JSONObject().apply {
        put("part_id", partId)
        put("delta", delta)
        put("order_id", orderId)
        put("reason", reason.trim())
    }

/**
 * Returns true only when the outcome is known (uncertain is false), the failure is a
 * DecaApiException flagged structuredRejection with a 4xx status, and its code is in the set
 * below. For example, status 409 with workshop_conflict gives true, while the same code with
 * status 500, a failure of another exception type, or an unlisted code gives false.
 */
internal fun workshopCanDiscardPending(failure: Throwable, uncertain: Boolean): Boolean {
    if (uncertain || failure !is DecaApiException || !failure.structuredRejection ||
        failure.status !in 400..499
    ) return false
    return failure.code in setOf(
        "unauthorized", "invalid_token", "owner_required", "company_access_denied",
        "subscription_required", "legal_acceptance_required",
        "invalid_workshop_value", "invalid_workshop_action",
        "invalid_request_key", "stock_movement_required",
        "workshop_conflict", "duplicate_part_sku",
        "workshop_not_found", "invalid_workshop_vehicle",
        "workshop_order_closed", "workshop_order_vehicle_locked",
        "inactive_workshop_part", "insufficient_workshop_stock",
    )
}

/** Orders found for a search, with the server's total of matches. */
data class WorkshopOrderSearch(val orders: List<WorkshopOrder>, val filteredTotal: Int, val truncated: Boolean)

/** Work orders matching a search, read from the same workshop.php listing. */
fun DecaApiClient.searchWorkshopOrders(token: String, companyId: Long, query: String): WorkshopOrderSearch =
    workshop(token, companyId, query).let { WorkshopOrderSearch(it.orders, it.orderCount, it.orderCount > it.orders.size) }
