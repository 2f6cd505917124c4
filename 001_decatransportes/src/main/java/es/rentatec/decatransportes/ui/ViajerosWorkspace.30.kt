package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiException

// Makes sure nothing is pending before a quote is accepted and marks the acceptance as in flight.
suspend fun beforeQuoteAcceptance() {
    if (busy || quoteAcceptanceInFlight || snapshotConflict) {
        error("Espera a que termine la carga y actualiza la operativa antes de aceptar.")
    }
    if (databaseReadyCompanyId == companyId) {
        flushLatest(companyId)
    } else if (lastSavedData != opsData) {
        error("Revisa los cambios pendientes antes de aceptar el presupuesto.")
    }
    // Reached only after the flush succeeds or nothing is pending; any error above leaves it
    // false.
    quoteAcceptanceInFlight = true
    databaseReadyCompanyId = 0L
}
