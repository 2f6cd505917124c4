package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerOpsData

// Makes sure nothing is pending before a quote is accepted and marks the acceptance as in flight.
internal suspend fun beforeQuoteAcceptance(
    busy: MutableState<Boolean>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    flushLatest: suspend (Long) -> Unit,
) {
    if (busy.value || quoteAcceptanceInFlight.value || snapshotConflict.value) {
        error("Espera a que termine la carga y actualiza la operativa antes de aceptar.")
    }
    if (databaseReadyCompanyId.longValue == companyId.value) {
        flushLatest(companyId.value)
    } else if (lastSavedData.value != opsData.value) {
        error("Revisa los cambios pendientes antes de aceptar el presupuesto.")
    }
    // Reached only after the flush succeeds or nothing is pending. The flag stays clear during the
    // flush, whose saves it would skip, so an acceptance that got here first meanwhile stops this one.
    if (quoteAcceptanceInFlight.value) error("Espera a que termine la carga y actualiza la operativa antes de aceptar.")
    quoteAcceptanceInFlight.value = true
    databaseReadyCompanyId.longValue = 0L
}
