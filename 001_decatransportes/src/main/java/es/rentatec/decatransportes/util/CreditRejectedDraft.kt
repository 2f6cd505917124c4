/*
 * Rebuilds a DecaDocument from the JSON body of a rejected pending credit document. Fields the
 * body lacks or the server assigns become empty strings, zeros or false.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.DecaDocument
import org.json.JSONObject

fun creditRejectedDraft(pending: PendingCreditDocument): DecaDocument {
    // Throws IllegalArgumentException when the pending document carries no rejection.
    require(pending.rejected != null)
    val body = JSONObject(pending.body)
    // Fifteen hex digits (60 bits) always fit in a positive Long, and the floor of 1 keeps id =
    // -seed negative, never zero. A non-hex character throws NumberFormatException.
    val seed = pending.requestId.replace("-", "").take(15).toLong(16).coerceAtLeast(1L)
    return DecaDocument(
        id = -seed,
        companyMembershipId = body.optLong("driver_membership_id"),
        createdAt = "",
        matricula = body.optString("matricula"),
        empresaContratante = body.optString("empresa_contratante"),
        cifContratante = body.optString("cif_contratante"),
        origen = body.optString("origen"),
        destino = body.optString("destino"),
        fechaServicio = body.optString("fecha_servicio"),
        conductor = "",
        tipoServicio = body.optString("tipo_servicio"),
        detalleServicio = body.optString("detalle_servicio"),
        version = 0,
        replacesDocumentId = body.optLong("replaces_document_id"),
        supersededById = 0L,
        isCurrent = false,
        modificationReason = body.optString("modification_reason"),
        pdfUrl = "",
        teamDriving = body.optBoolean("team_driving", false),
        secondaryDriverMembershipId = body.optLong("secondary_driver_membership_id"),
        canarias = body.optJSONObject("canarias")?.let { CanariasDetails.fromJson(it) },
        canariasKnown = true
    )
}
