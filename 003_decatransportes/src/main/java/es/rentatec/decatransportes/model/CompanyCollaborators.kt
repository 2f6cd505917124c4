/*
 * Parses and checks the collaborator API's replies for the directory list, for single collaborator
 * saves or archives, and for a service's collaborator assignment. Any failed check throws,
 * carrying a Spanish message for the user. Directory and mutation replies must first pass the
 * shared envelope check. Mutation and assignment replies are also matched against the pending
 * request, so a reply that does not show that exact operation as applied is rejected.
 */
package es.rentatec.decatransportes.model

import org.json.JSONObject

/**
 * Missing keys fall back to false or 0 through the opt getters, so a reply without "ok" or with
 * another company id fails here.
 */
fun requireCollaboratorEnvelope(json: JSONObject, companyId: Long) {
    require(
        json.optBoolean("ok") &&
            json.optLong("company_id") == companyId &&
            json.optInt("collaborators_version") == 1,
    ) { "No se pudo verificar el directorio de esta empresa. Actualiza la API de colaboradores." }
}

/**
 * Text fields must be actual JSON strings; a number or JSON null fails the cast. "active" must be
 * a real boolean, and missing numeric keys make getLong throw.
 */
fun parseCompanyCollaborator(json: JSONObject): CompanyCollaborator {
    // Only real JSON strings are accepted for text fields.
    fun field(key: String): String =
        json.opt(key) as? String
            ?: error("La ficha del colaborador está incompleta. Recarga el directorio.")

    val record = CompanyCollaborator(
        id = json.getLong("id"),
        name = field("name"),
        taxId = field("tax_id"),
        contactName = field("contact_name"),
        phone = field("phone"),
        email = field("email"),
        address = field("address"),
        notes = field("notes"),
        revision = json.getLong("revision"),
        active = json.get("active") as? Boolean
            ?: error("El estado del colaborador no es válido."),
    )
    // A parsed record needs a positive id and revision and a non-blank name.
    require(record.id > 0L && record.revision > 0L && record.name.isNotBlank()) {
        "El servidor devolvió una ficha de colaborador no válida."
    }
    return record
}

internal fun parseCompanyCollaborators(json: JSONObject, companyId: Long): List<CompanyCollaborator> {
    requireCollaboratorEnvelope(json, companyId)
    val values = json.getJSONArray("collaborators")
    val records = (0 until values.length()).map { parseCompanyCollaborator(values.getJSONObject(it)) }
    // The list may hold only active records with unique ids. For ids [3, 5, 3], two distinct ids
    // against three records means the list is rejected.
    require(records.all { it.active } && records.map { it.id }.distinct().size == records.size) {
        "El directorio de colaboradores está desactualizado. Recárgalo."
    }
    return records
}

internal fun parseCollaboratorMutation(
    json: JSONObject,
    pending: CollaboratorMutation,
): CompanyCollaborator {
    requireCollaboratorEnvelope(json, pending.companyId)
    require(json.optString("request_id") == pending.requestId) {
        "No se pudo comprobar el guardado. Reintenta la misma operación."
    }
    val saved = parseCompanyCollaborator(json.getJSONObject("collaborator"))
    // A new record (id 0) accepts any returned id. Archiving must come back inactive and saving
    // must come back active. The revision must strictly increase: pending revision 4 needs 5 or
    // more.
    require(
        (pending.record.id == 0L || saved.id == pending.record.id) &&
            saved.active != pending.archive &&
            saved.revision > pending.record.revision,
    ) { "El servidor no confirmó la ficha esperada. Actualiza el directorio." }
    return saved
}

internal fun normalizedCollaboratorPrice(value: String): String {
    // Control characters, including newline and tab, are rejected before the whitespace is
    // collapsed.
    require(value.none { it.isISOControl() }) {
        "El precio debe ocupar una sola línea."
    }
    val normalized = Regex("[\\s\\p{Z}]+").replace(value, " ").trim()
    require(normalized.codePointCount(0, normalized.length) <= 120) {
        "El precio admite hasta 120 caracteres."
    }
    return normalized
}

internal fun parseServiceCollaboratorSnapshot(
    json: JSONObject,
    companyId: Long,
    sourceId: Long,
    pending: ServiceCollaboratorMutation? = null,
): ServiceCollaboratorSnapshot {
    require(
        json.optBoolean("ok") &&
            json.optLong("company_id") == companyId &&
            json.optLong("source_id") == sourceId &&
            json.optInt("collaborator_transfer_version") == 1,
    ) { "No se pudo comprobar la asignación del servicio. Actualiza la API de colaboradores." }
    val revision = json.getString("service_revision")
    // The service revision must be exactly 64 lowercase hex characters.
    require(Regex("^[a-f0-9]{64}$").matches(revision)) { "La revisión del servicio no es válida. Actualiza el servicio." }
    val transferJson = json.getJSONObject("transfer")
    val active = transferJson.get("active") as? Boolean
        ?: error("Estado de transferencia no válido.")
    val transfer = ServiceCollaboratorTransfer(
        active = active,
        revision = transferJson.getLong("revision"),
        collaboratorId = transferJson.getLong("collaborator_id"),
        collaboratorName = transferJson.getString("collaborator_name"),
        priceText = transferJson.getString("price_text"),
    )
    // An inactive transfer only needs a non-negative revision. An active one needs a positive
    // revision and collaborator id and a non-blank name.
    require(
        transfer.revision >= 0L &&
            (!transfer.active || transfer.revision > 0L && transfer.collaboratorId > 0L && transfer.collaboratorName.isNotBlank()),
    )
    val record = json.getJSONObject("record")
    require(record.optLong("id") == sourceId) {
        "La respuesta no corresponde al servicio elegido."
    }
    // A release expects an inactive transfer. An assignment expects an active transfer to the
    // requested collaborator id.
    if (pending != null) {
        require(
            json.optString("request_id") == pending.requestId &&
                transfer.active != pending.release &&
                (pending.release || transfer.collaboratorId == pending.collaboratorId),
        ) { "No se pudo verificar la asignación. Reintenta la misma operación." }
    }
    return ServiceCollaboratorSnapshot(
        companyId = companyId,
        sourceId = sourceId,
        serviceRevision = revision,
        transfer = transfer,
        record = JSONObject(record.toString()),
    )
}
