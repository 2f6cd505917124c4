/*
 * Wraps one passenger service with its incidents and cent amounts, and derives its cost, margin
 * and document status.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.isSchoolRoute

data class PassengerReportLine(
    val service: PassengerService,
    val taxi: Boolean,
    val incidents: List<PassengerIncident>,
    val priceCents: Long,
    val manualCostCents: Long,
    val incidentCostCents: Long,
    val allowanceCents: Long?
) {
    /**
     * Null whenever allowanceCents is null. addExact throws ArithmeticException on Long overflow
     * rather than wrapping. Example: manual 2000 + incident 500 + allowance 1500 gives 4000.
     */
    val totalCostCents: Long? get() = allowanceCents?.let { Math.addExact(Math.addExact(manualCostCents, incidentCostCents), it) }
    /**
     * Follows totalCostCents to null. Example: price 10000 and total 4000 give 6000.
     */
    val marginCents: Long? get() = totalCostCents?.let { priceCents - it }
    /**
     * The first matching branch wins, so internal tasks, taxis and school routes never show
     * document state. A needed update is checked before the document id, so a generated document
     * that must be rectified shows as pending rectification.
     */
    val documentLabel: String get() = when {
        service.isVehicleTask -> "Encargo interno · No aplica"
        taxi -> "Taxi · No aplica"
        isSchoolRoute(service) -> "Escolar · No aplica"
        service.decaNeedsUpdate -> "Pendiente de rectificar"
        service.decaDocumentId > 0L -> "Generado #${service.decaDocumentId}"
    service.status == PassengerServiceStatus.CANCELLED -> "Cancelado"
    service.status == PassengerServiceStatus.QUOTE -> "Presupuesto"
    else -> "Pendiente"
}
    /**
     * True only for chargeable services that are confirmed, in progress or completed, and that
     * have no positive document id or need an update.
     */
    val missingDocument: Boolean get() = !taxi && !isSchoolRoute(service) && !service.isVehicleTask && service.status in setOf(
        PassengerServiceStatus.CONFIRMED,
        PassengerServiceStatus.IN_PROGRESS,
        PassengerServiceStatus.COMPLETED
    ) && (service.decaDocumentId <= 0L || service.decaNeedsUpdate)
}
