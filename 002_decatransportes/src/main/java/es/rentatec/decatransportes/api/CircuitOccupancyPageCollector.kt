/*
 * Gathers paginated circuit reservation pages into one snapshot and rejects any page that breaks
 * the sequence. Call accept with each page in order. It returns the group id to request next, or
 * null after the last page. Only then may snapshot be called. Across calls, the collector holds
 * the first page's list revision, the last accepted group id as a cursor, and the records; records
 * and cursor change only after a page passes every check.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject

/**
 * Impide sustituir una disponibilidad válida por otra truncada, repetida o mezclada
 * entre revisiones distintas durante la paginación automática.
 */
internal class CircuitOccupancyPageCollector(private val companyId: Long) {
    private val records: MutableList<CircuitReservationRecord> = mutableListOf()

    private var lastGroupId = 0L
    private var revision: String? = null
    private var complete = false

    fun accept(json: JSONObject): Long? {
        check(!complete) { "La consulta de disponibilidad ya terminó." }
        require(json.opt("automatic") == true) { "La disponibilidad automática no está disponible." }
        val incoming = json.optString("list_revision", "")
        require(
            incoming matches revisionPattern && (revision == null || revision == incoming)
        ) {
            "Los circuitos cambiaron durante la consulta. Actualiza la disponibilidad."
        }
        revision = incoming
        val page = parseCircuitReservationList(json, companyId)
        // Each page holds at most 250 records, the total is capped at 50,000, and every record
        // must be active.
        val valid = page.records.size <= 250 && records.size + page.records.size <= 50_000 &&
            page.records.all { it.status == "active" }
        require(valid) { "La disponibilidad de circuitos está incompleta." }
        var previous = lastGroupId
        // Group ids must rise strictly, both within a page and across pages. After cursor 120, a
        // page 121, 130 passes, but 130, 125 fails.
        page.records.forEach { item ->
            require(item.groupId > previous) { "La lista de circuitos contiene duplicados o está desordenada." }
            previous = item.groupId
        }
        require(
            json.opt("has_more") is Boolean && json.has("next_after_group_id")
        ) { "Falta una página de disponibilidad." }
        return when {
            json.getBoolean("has_more") -> {
                val next = json.optString("next_after_group_id", "").toLongOrNull()
                // The cursor must equal this page's last group id, and the page must be non-empty,
                // so paging always advances.
                require(
                    page.records.isNotEmpty() && next == previous && previous > lastGroupId
                ) { "Cursor de disponibilidad no válido." }
                records += page.records
                lastGroupId = previous
                previous
            }
            // The final page needs an explicit null cursor; a missing key was already rejected
            // above.
            json.isNull("next_after_group_id") -> {
                records += page.records
                complete = true
                null
            }
            else -> throw IllegalArgumentException("Final de disponibilidad no válido.")
        }
    }

    fun snapshot(): CircuitReservationSnapshot {
        check(complete) { "La consulta de disponibilidad no terminó." }
        return CircuitReservationSnapshot(companyId, records.toList())
    }
}
