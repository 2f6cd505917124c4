/*
 * Parses a server preview of a circuit's document into an immutable object and checks that its
 * fields agree with each other, passing every check through circuitRequire. parse checks the
 * envelope first, then the formats of revision, hash and period. It then checks journeys,
 * no-service dates, legacy ids and blockers against that period, and finally checks the mode and
 * current document against the flags. The accepted JSON is kept as text for json(), and the
 * permits methods decide whether a given service document revision fits this preview.
 */
package es.rentatec.decatransportes.api

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

class CircuitDocumentPreview private constructor(
    val companyId: Long,
    val circuitId: Long,
    val revision: String,
    val snapshotHash: String,
    val periodStart: String,
    val periodEnd: String,
    val noServiceDates: List<String>,
    val journeys: List<CircuitDocumentJourney>,
    val current: CircuitCurrentDocument?,
    val needsRectification: Boolean,
    val legacyDocumentIds: Set<Long>,
    val canConfirm: Boolean,
    val blockers: List<CircuitDocumentBlocker>,
    val documentMode: String,
    private val frozen: String,
) {
    /**
     * Each call builds a new JSONObject from the stored text, so changing the returned object
     * leaves the preview unchanged.
     */
    fun json(): JSONObject = JSONObject(frozen)
    /**
     * True only in per_service mode with no current document, and only when one journey matches
     * the service id, document id and revision together.
     */
    fun permitsServiceDocument(
        serviceId: Long,
        documentId: Long,
        revision: String,
    ): Boolean = documentMode == "per_service" && current == null && journeys.any {
        it.id == serviceId && it.documentId == documentId && it.revision == revision
    }
    /**
     * Document ids of zero or less are refused. Because && binds tighter than ||, the second
     * branch accepts only with no current document, the id in legacyDocumentIds and a journey
     * matching all three values.
     */
    fun permitsLegacyRevision(
        serviceId: Long,
        documentId: Long,
        revision: String,
    ): Boolean = documentId > 0L && (permitsServiceDocument(serviceId, documentId, revision) || current == null &&
        documentId in legacyDocumentIds &&
        journeys.any { it.id == serviceId && it.documentId == documentId && it.revision == revision })
    companion object {
        fun parse(
            json: JSONObject,
            companyId: Long,
            circuitId: Long,
        ): CircuitDocumentPreview {
            circuitEnvelope(json, companyId, circuitId)
            val revision = json.optString("revision")
            val hash = json.optString("snapshot_hash")
            val start = circuitDay(json.optString("period_start"))
            val end = circuitDay(json.optString("period_end"))
            // A start and end 365 days apart pass, while 366 days apart fail. The flag fields must
            // be real JSON booleans, and current_document must be present even when it is null.
            circuitRequire(
                circuitHash.matches(revision) && circuitHash.matches(hash) &&
                    start <= end && ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)) < 366L &&
                    json.opt("needs_rectification") is Boolean && json.opt("can_confirm") is Boolean &&
                    json.has("current_document"),
            )
            val journeys = parseCircuitJourneys(json, circuitId)
            val noServiceArray = json.getJSONArray("no_service_dates")
            val noService = (0 until noServiceArray.length())
                .map { circuitDay(noServiceArray.getString(it)) }
            val legacyArray = json.getJSONArray("legacy_document_ids")
            val legacy = (0 until legacyArray.length()).map {
                val id = legacyArray.getLong(it)
                circuitRequire(id > 0L)
                id
            }
            val blockersArray = json.getJSONArray("blockers")
            val blockers = (0 until blockersArray.length()).map {
                val blocker = blockersArray.getJSONObject(it)
                CircuitDocumentBlocker(blocker.getString("code"), blocker.getString("message"))
            }
            // Every journey must fall inside the period. No-service dates must be unique, at most
            // 366, inside the period and never on a journey's day. Legacy ids must be unique.
            circuitRequire(
                journeys.all { it.date in start..end } && noService.size <= 366 &&
                    noService.distinct().size == noService.size && noService.all { day ->
                        day in start..end && journeys.none { it.date == day }
                    } && legacy.distinct().size == legacy.size,
            )
            val current = if (json.isNull("current_document")) {
                null
            } else {
                parseCircuitCurrent(json.getJSONObject("current_document"), companyId, circuitId)
            }
            // When document_mode is absent it is taken as circuit.
            val mode = json.optString("document_mode", "circuit")
            circuitRequire(setOf("circuit", "per_service").contains(mode))
            val needs = json.getBoolean("needs_rectification")
            val canConfirm = json.getBoolean("can_confirm")
            // Per-service mode must come with no current document, both flags false and a
            // per_service_documents blocker.
            circuitRequire(
                mode != "per_service" ||
                    current == null && !canConfirm && !needs &&
                    blockers.any { it.code == "per_service_documents" },
            )
            circuitRequire(!needs || current != null)
            // Confirmation is allowed only with no blockers and no legacy ids.
            circuitRequire(!canConfirm || blockers.isEmpty() && legacy.isEmpty())
            // Unless rectification is needed, an existing current document must carry this
            // preview's hash and exact period.
            circuitRequire(
                current == null || needs ||
                    current.snapshotHash == hash &&
                    current.periodStart == start && current.periodEnd == end,
            )
            return CircuitDocumentPreview(
                companyId, circuitId, revision, hash, start, end, noService, journeys,
                current, needs, legacy.toSet(), canConfirm, blockers, mode, json.toString(),
            )
        }
    }
}
