package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiException

private const val maxSavePasses = 3

// Saves the current operational data until it matches the last saved copy, giving up after a few passes.
suspend fun flushLatest(id: Long) {
    if (snapshotConflict && id == companyId) {
        showSnapshotConflictDialog = true
        throw DecaApiException("snapshot_conflict", "Recarga la operativa del servidor antes de continuar.", 409)
    }

    repeat(maxSavePasses) {
        if (lastSavedData == opsData) return
        // opsData can change while persistSnapshot suspends, so each pass saves a fixed copy and
        // the next pass checks again.
        val snap = opsData
        persistSnapshot(snap, id)
    }
    if (lastSavedData != opsData) error("Hay actualizaciones en curso. Vuelve a intentar el guardado.")
}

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
