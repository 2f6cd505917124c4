/*
 * Turns a circuit document preview JSON object into a read-only value, and does so only after
 * checking it for consistency. The constructor is private, so parse is the only way to get an
 * instance. Parse checks the envelope, revision, period and flag types first. It then reads the
 * journeys, no-service dates, legacy ids and blockers, and cross-checks them against one another.
 * The original JSON text is kept so that json() can rebuild it later. permitsLegacyRevision reads
 * the parsed journeys and the legacy ids.
 */
package es.rentatec.decatransportes.api

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

internal class CircuitDocumentPreview private constructor(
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
    private val frozen: String
) {
    /**
     * Parses the stored text on each call, so changing the returned object never alters this
     * preview.
     */
    fun json() = JSONObject(frozen)

    // A legacy revision is only accepted when there is no current document and a journey matches it exactly.
    fun permitsLegacyRevision(serviceId: Long, documentId: Long, revision: String) =
        current == null && documentId > 0 && documentId in legacyDocumentIds &&
            journeys.any {
                it.id == serviceId && it.documentId == documentId && it.revision == revision
            }

    companion object {
        fun parse(json: JSONObject, companyId: Long, circuitId: Long): CircuitDocumentPreview {
            circuitEnvelope(json, companyId, circuitId)
            val revision = json.optString("revision")
            val hash = json.optString("snapshot_hash")
            val start = circuitDay(json.optString("period_start"))
            val end = circuitDay(json.optString("period_end"))
            // LocalDate.parse accepts these day strings, so string order here matches date order.
            // A period from 2024-01-01 to 2024-12-31 spans 365 days and passes, while a 366-day
            // span is rejected. The flags must be actual JSON booleans, and the current_document
            // key must be present even when its value is null.
            circuitRequire(revision.matches(circuitHash) && hash.matches(circuitHash) &&
                start <= end && ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)) < 366 &&
                json.opt("needs_rectification") is Boolean && json.opt("can_confirm") is Boolean &&
                json.has("current_document"))

            val journeys = parseCircuitJourneys(json, circuitId)
            // getJSONArray and the typed getters throw JSONException if a key or element is
            // missing or has the wrong type.
            val noService = json.getJSONArray("no_service_dates").let { array ->
                List(array.length()) { circuitDay(array.getString(it)) }
            }
            val legacy = json.getJSONArray("legacy_document_ids").let { array ->
                List(array.length()) { array.getLong(it).also { id -> circuitRequire(id > 0) } }
            }
            val blockers = json.getJSONArray("blockers").let { array ->
                List(array.length()) { array.getJSONObject(it).let { blocker ->
                    CircuitDocumentBlocker(blocker.getString("code"), blocker.getString("message"))
                } }
            }

            // Journeys and no-service dates must lie in the period, and no journey may fall on a no-service date.
            circuitRequire(journeys.all { it.date in start..end } &&
                noService.size <= 366 && noService.toSet().size == noService.size &&
                noService.all { it in start..end && journeys.none { journey -> journey.date == it } } &&
                legacy.toSet().size == legacy.size)

            // An explicit null means there is no current document.
            val current = if (json.isNull("current_document")) null else
                parseCircuitCurrent(json.getJSONObject("current_document"), companyId, circuitId)
            val needsRectification = json.getBoolean("needs_rectification")
            val canConfirm = json.getBoolean("can_confirm")
            // Rectification only makes sense when a current document exists.
            circuitRequire(!needsRectification || current != null)
            // Confirming needs an empty blocker list and no legacy ids.
            circuitRequire(!canConfirm || blockers.isEmpty() && legacy.isEmpty())
            // Without rectification, an existing current document must match this preview's
            // snapshot hash and period.
            circuitRequire(current == null || needsRectification || current.snapshotHash == hash &&
                current.periodStart == start && current.periodEnd == end)
            // The legacy ids are stored as a set, since duplicates were already rejected above.
            return CircuitDocumentPreview(companyId, circuitId, revision, hash, start, end, noService, journeys,
                current, needsRectification, legacy.toSet(), canConfirm, blockers, json.toString())
        }
    }
}
