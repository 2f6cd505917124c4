/*
 * Checks a JSON allowance report and keeps the approved amounts in cents for each service. parse
 * checks the version, currency and company, reads each service row, rejects duplicates and checks
 * the totals. The resulting instance turns cents into euros and adds them to a service's cost and
 * margin.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import org.json.JSONObject
import java.time.Instant

/**
 * Approved allowance costs per service, kept in integer cents and added to a
 * service's cost before margin calculation.
 */
data class AllowanceReportCosts(
    val companyId: Long,
    val services: Map<Long, ApprovedAllowanceCost>,
    val unassignedCents: Long,
    val unassignedCount: Long,
    val asOf: String
) {
    /**
     * A service missing from the map counts as zero cents.
     */
    fun centsFor(serviceId: Long): Long = services[serviceId]?.cents ?: 0L
    fun amountFor(serviceId: Long): Double = centsFor(serviceId) / 100.0

    fun totalCents(serviceIds: Iterable<Long>): Long {
        var total = 0L
        // A repeated id is counted only once, and addExact throws on Long overflow instead of
        // wrapping.
        serviceIds.toSet().forEach { total = Math.addExact(total, centsFor(it)) }
        return total
    }

    fun totalFor(serviceIds: Iterable<Long>): Double = totalCents(serviceIds) / 100.0

    /**
     * Example: a totalCost of 100.0 plus 1250 approved cents gives 112.5.
     */
    fun costFor(service: PassengerService): Double = service.totalCost + amountFor(service.id)
    fun marginFor(service: PassengerService): Double = service.salePrice - costFor(service)

    companion object {
        // This is 2^53 − 1, the largest integer that a double holds exactly.
        private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L

        fun parse(json: JSONObject, expectedCompanyId: Long): AllowanceReportCosts {
            // A missing ok flag, any other cost_version or any other currency fails with
            // IllegalArgumentException.
            require(
                json.optBoolean("ok", false) &&
                    json.opt("cost_version")?.toString() == "1" &&
                    json.optString("currency") == "EUR"
            ) { "No se pudo verificar el coste de las dietas." }
            val companyId = parseInteger(json, "company_id", positive = true, maximum = Long.MAX_VALUE)
            require(companyId == expectedCompanyId) {
                "Las dietas recibidas no corresponden a esta empresa."
            }
            // Parsed only to validate the timestamp format.
            val asOf = json.getString("as_of").also {
                Instant.parse(it)
            }
            val rows = json.getJSONArray("services")
            val parsed = LinkedHashMap<Long, ApprovedAllowanceCost>()
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                val serviceId = parseInteger(row, "source_id", positive = true, maximum = Long.MAX_VALUE)
                val cost = ApprovedAllowanceCost(
                    cents = parseInteger(row, "approved_cents"),
                    count = parseInteger(row, "approved_count", positive = true)
                )
                // put returns the previous value, so a non-null result means the source_id was
                // already seen.
                require(parsed.put(serviceId, cost) == null) {
                    "La respuesta de dietas contiene servicios duplicados."
                }
            }
            val orphanCents = parseInteger(json, "unassigned_approved_cents")
            val orphanCount = parseInteger(json, "unassigned_approved_count")
            // Unassigned cents with a zero count are rejected: a count of 0 with 500 cents fails.
            require(orphanCount > 0 || orphanCents == 0L) {
                "Resumen de dietas sin servicio incoherente."
            }
            var total = orphanCents
            parsed.values.forEach { total = Math.addExact(total, it.cents) }
            // The sum includes the unassigned cents and must stay within the range of exact
            // doubles, so the amounts convert to euros without losing whole cents.
            require(total <= MAX_SAFE_INTEGER) { "El total de dietas está fuera de rango." }
            return AllowanceReportCosts(companyId, parsed.toMap(), orphanCents, orphanCount, asOf)
        }

        private fun parseInteger(
            row: JSONObject,
            key: String,
            positive: Boolean = false,
            maximum: Long = MAX_SAFE_INTEGER
        ): Long {
            // toString accepts both JSON numbers and numeric strings, and get throws JSONException
            // when the key is missing.
            val raw = row.get(key).toString()
            // Only plain decimal digits pass: "007", "-1" and "1.0" all fail.
            require(raw.matches(Regex("^(0|[1-9][0-9]*)$"))) {
                "Importe o identificador inválido en dietas."
            }
            // A twenty-digit string passes the regex but overflows Long, so error throws
            // IllegalStateException.
            val value = raw.toLongOrNull() ?: error("Importe de dietas fuera de rango.")
            // Setting positive raises the lower bound from 0 to 1.
            require(value >= (if (positive) 1L else 0L) && value <= maximum) {
                "Importe de dietas fuera de rango."
            }
            return value
        }
    }
}
