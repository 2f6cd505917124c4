/*
 * Gathers a paged reservation listing for one company into a single snapshot. The caller passes
 * each page to accept and uses the returned cursor to fetch the next page. Once a page reports no
 * more data, the caller can call snapshot. Every page must carry the same list revision as the
 * first. Group ids must rise strictly across all pages, and each cursor must equal the last group
 * id of its page.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject

class CircuitReservationPageCollector(private val companyId: Long) {
    private val records = mutableListOf<CircuitReservationRecord>()
    /**
     * The last accepted cursor starts at 0, so every group id on the first page must be above 0.
     */
    private var lastGroupId = 0L
    private var sourceRevision: String? = null
    private var completed = false

    fun accept(json: JSONObject): Long? {
        check(!completed) { "El listado de reservas ya terminó." }
        val revision = json.optString("list_revision", "")
        require(revision.matches(revisionPattern)) {
            "No se pudo verificar la revisión del listado de reservas."
        }
        // The first page fixes the revision, so a listing that changes between page requests is
        // rejected rather than mixed.
        if (sourceRevision == null) sourceRevision = revision
        require(sourceRevision == revision) {
            "Las reservas cambiaron durante la consulta. Actualiza antes de asignar recursos."
        }
        val snapshot = parseCircuitReservationList(json, companyId)
        require(
            snapshot.records.size <= 200 &&
            records.size + snapshot.records.size <= 50000
        ) { "El listado de reservas supera el límite seguro." }
        // Group ids must keep rising across all pages.
        var expectedGroupId = lastGroupId
        snapshot.records.forEach { record ->
            require(record.groupId > expectedGroupId) { "Listado de reservas duplicado o desordenado." }
            expectedGroupId = record.groupId
        }
        require(json.has("has_more") && json.get("has_more") is Boolean &&
            json.has("next_after_group_id")) { "Paginación de reservas incompleta." }
        return if (json.getBoolean("has_more")) {
            require(snapshot.records.isNotEmpty() && !json.isNull("next_after_group_id")) {
                "Paginación de reservas incompleta."
            }
            // The cursor must be a JSON string holding a whole number. A numeric JSON value fails
            // the cast and throws.
            val nextGroupId = (json.get("next_after_group_id") as? String)
                ?.toLongOrNull()
                ?: throw IllegalStateException("Cursor de reservas no válido.")
            // For example, a page with group ids 5, 9 and 12 needs cursor 12. Both 11 and 13 are
            // rejected.
            require(nextGroupId == expectedGroupId && nextGroupId > lastGroupId) {
                "Cursor de reservas no válido."
            }
            // Records are added only after all checks pass, so a rejected page leaves the gathered
            // records unchanged.
            records.addAll(snapshot.records)
            lastGroupId = nextGroupId
            nextGroupId
        } else {
            // The final page must send an explicit null cursor. After it, any further accept call
            // fails.
            require(json.isNull("next_after_group_id")) { "Paginación de reservas no válida." }
            records.addAll(snapshot.records)
            completed = true
            null
        }
    }

    fun snapshot(): CircuitReservationSnapshot {
        check(completed) { "La consulta de reservas no terminó." }
        return CircuitReservationSnapshot(companyId = companyId, records = records.toList())
    }
}
