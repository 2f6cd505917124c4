/*
 * Builds a work-order document for a passenger service and publishes it to UI state. It first
 * saves pending ops data through flushLatest. For a circuit stage it then collects every service
 * in the same trip group and renders a combined PDF locally; otherwise it downloads the server's
 * work order and saves it. Results and errors are dropped if the selected company changed
 * meanwhile, and busy is cleared in every case.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.DesktopFiles
import es.rentatec.decatransportes.util.PassengerPdfDocuments

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

private suspend fun createWorkOrder(
    targetCompanyId: Long, service: PassengerService, snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>, showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>, opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex, api: DecaApiClient, token: String, saveState: MutableState<String>,
    lastSavedTime: MutableState<String>, databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>, reservationRetryKey: MutableIntState,
    company: CompanyAccess, workOrderCircuitServices: MutableState<List<PassengerService>>,
    workOrderDelivery: MutableState<Pair<PassengerService, File>?>,
    message: MutableState<String?>, error: MutableState<Boolean>, busy: MutableState<Boolean>
) {
    try {
        // Saving the latest edits first means the circuit list and the server's work order reflect
        // current data; if the save throws, nothing is generated and the catch reports it.
        flushLatest(
            snapshotConflict,
            companyId,
            showSnapshotConflictDialog,
            lastSavedData,
            opsData,
            saveMutex,
            api,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            targetCompanyId
        )
        val circuit =
            if (service.isCircuitStage) {
                // Ties on date and start time are broken by id, so stages appear in a stable order
                // in the PDF.
                opsData.value.services.filter { it.tripGroupId == service.tripGroupId }
                    .sortedWith(compareBy<PassengerService> { it.date }.thenBy { it.startTime }
                        .thenBy { it.id })
            } else {
                emptyList()
            }
        // Circuit stages get a combined PDF built locally; single services use the server's work order.
        val file = withContext(Dispatchers.IO) {
            if (circuit.isNotEmpty()) {
                // A failed logo fetch becomes null, so the PDF is still produced without a logo.
                val logo = runCatching { api.companyDocumentLogo(token, targetCompanyId) }.getOrNull()
                PassengerPdfDocuments.createCircuitWorkOrder(
                    circuit,
                    company.legalName,
                    logo,
                    false
                )
            } else {
                val file = api.serviceWorkOrder(token, targetCompanyId, service.id)
                // A blank reference falls back to the numeric id for the file name, e.g. id 42
                // gives "42".
                DesktopFiles.saveServiceWorkOrder(file, service.reference.ifBlank { service.id.toString() })
            }
        }
        // The company may have changed while the I/O ran; stale results are discarded rather than
        // shown for the wrong company.
        if (companyId.value != targetCompanyId) return
        workOrderCircuitServices.value = circuit
        workOrderDelivery.value = service to file
    } catch (failure: Exception) {
        if (companyId.value != targetCompanyId) return
        showMessage(message, error, failure.message ?: "No se pudo crear el parte de trabajo.", true)
    } finally {
        busy.value = false
    }
}
