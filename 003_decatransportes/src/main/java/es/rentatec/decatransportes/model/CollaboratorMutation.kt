/*
 * Builds save or archive requests for a collaborator: both factories pass through create, which
 * checks ids and revision and serializes the JSON body once into a kept string.
 */
package es.rentatec.decatransportes.model

import java.util.UUID
import org.json.JSONObject

class CollaboratorMutation private constructor(
    val companyId: Long,
    val record: CompanyCollaborator,
    val archive: Boolean,
    val requestId: String,
    private val encoded: String
) {
    /**
     * Reparses the kept string on each call, so callers get a fresh object and never alter the
     * stored body.
     */
    fun body(): JSONObject = JSONObject(encoded)

    companion object {
        fun save(companyId: Long, record: CompanyCollaborator) =
            create(companyId, record.normalized(), false)

        fun archive(companyId: Long, record: CompanyCollaborator) =
            create(companyId, record, true)

        private fun create(
            companyId: Long,
            record: CompanyCollaborator,
            archive: Boolean
        ): CollaboratorMutation {
            require(companyId > 0L && record.id >= 0L && record.revision >= 0L)
            // New records have id and revision both 0, and existing ones have both positive; id 5
            // with revision 0 fails here.
            require((record.id == 0L) == (record.revision == 0L)) {
                "Actualiza la ficha del colaborador antes de guardar."
            }
            // Archive needs an existing active record and skips validation, while save throws on
            // any validationError message.
            if (archive) require(record.id > 0L && record.active)
            else record.validationError()?.let { error(it) }
            val requestId = UUID.randomUUID().toString()
            val body = JSONObject()
                .put("company_id", companyId)
                .put("action", if (archive) "archive" else "save")
                .put("request_id", requestId)
                .put("expected_revision", record.revision)
            if (archive) body.put("id", record.id)
            else body.put("collaborator", record.json())
            return CollaboratorMutation(
                companyId,
                record,
                archive,
                requestId,
                body.toString()
            )
        }
    }
}
