package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.DecaDocument
import org.json.JSONObject

fun creditRejectedDraft(pending: PendingCreditDocument): DecaDocument {
    require(pending.rejected != null)
    val body = JSONObject(pending.body)
    // Fifteen hex digits give at most 60 bits, so toLong(16) cannot overflow; "fffffffffffffff"
    // gives 2^60-1. The floor of 1 keeps an all-zero prefix from producing 0, so the negated id is
    // always below zero.
    val seed = pending.requestId.replace("-", "").take(15).toLong(16).coerceAtLeast(1L)
    return DecaDocument(
        id = -seed,
        driverId = body.optLong("driver_membership_id"),
        driverName = "",
        matricula = body.optString("matricula"),
        empresaContratante = body.optString("empresa_contratante"),
        cifContratante = body.optString("cif_contratante"),
        origen = body.optString("origen"),
        destino = body.optString("destino"),
        fechaServicio = body.optString("fecha_servicio"),
        prioDate = "",
        tipoServicio = body.optString("tipo_servicio"),
        detalleServicio = body.optString("detalle_servicio"),
        camiseta = 0,
        replaceId = body.optLong("replaces_document_id"),
        lastModDate = 0L,
        move = false,
        modificationReason = body.optString("modification_reason"),
        signature = "",
        teamDriving = body.optBoolean("team_driving", false),
        secondaryId = body.optLong("secondary_driver_membership_id"),
        canariasDetails = body.optJSONObject("canarias")?.let { CanariasDetails.fromJson(it) },
        archived = true
    )
}
