/*
 * Builds a request to either assign a collaborator to a service or release the current one, and
 * fixes its JSON body when it is created. Both factory functions go through the private create,
 * which checks the snapshot before building anything. It then adds a new random request id and the
 * snapshot's revision as expected_revision. The body string is stored once, and body() hands out a
 * parsed copy of it.
 */
package es.rentatec.decatransportes.model

import java.util.UUID
import org.json.JSONObject

class ServiceCollaboratorMutation private constructor(
    val snapshot: ServiceCollaboratorSnapshot,
    val collaboratorId: Long,
    val priceText: String,
    val release: Boolean,
    val requestId: String,
    private val encoded: String
) {
    /**
     * Each call parses the stored string again, so changing a returned object never changes the
     * stored payload.
     */
    fun body(): JSONObject = JSONObject(encoded)

    companion object {
        fun assign(snapshot: ServiceCollaboratorSnapshot, collaboratorId: Long, priceText: String): ServiceCollaboratorMutation =
            create(snapshot, collaboratorId, normalizedCollaboratorPrice(priceText), false)

        // A release body carries no collaborator or price; the zero id and empty price only fill
        // the constructor.
        fun release(snapshot: ServiceCollaboratorSnapshot): ServiceCollaboratorMutation =
            create(snapshot, 0L, "", true)

        private fun create(
            snapshot: ServiceCollaboratorSnapshot,
            collaboratorId: Long,
            priceText: String,
            release: Boolean
        ): ServiceCollaboratorMutation {
            // The revision must be exactly 64 lowercase hex characters, so an uppercase hash
            // fails.
            require(snapshot.companyId > 0L && snapshot.sourceId > 0L && snapshot.serviceRevision.matches(Regex("^[a-f0-9]{64}$")))
            // A release needs an active transfer; an assign needs a positive collaborator id.
            require(if (release) snapshot.transfer.active else collaboratorId > 0L)
            // Counts code points, not chars, so 120 emoji (240 chars) still pass.
            require(priceText.codePointCount(0, priceText.length) <= 120 && '\r' !in priceText && '\n' !in priceText) {
                "El precio debe ocupar una línea de hasta 120 caracteres."
            }
            // Each mutation gets a fresh id, so two identical assigns still carry different
            // request ids.
            val requestId = UUID.randomUUID().toString()
            val encoded = JSONObject()
                .put("company_id", snapshot.companyId)
                .put("source_id", snapshot.sourceId)
                .put("action", if (release) "release" else "assign")
                .put("request_id", requestId)
                .put("expected_revision", snapshot.serviceRevision)
                .apply {
                    if (!release) {
                        put("collaborator_id", collaboratorId)
                        put("price_text", priceText)
                    }
                }.toString()
            return ServiceCollaboratorMutation(snapshot, collaboratorId, priceText, release, requestId, encoded)
        }
    }
}
