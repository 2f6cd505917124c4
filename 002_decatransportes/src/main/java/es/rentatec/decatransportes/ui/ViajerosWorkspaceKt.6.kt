/*
 * Checks a selected passenger service against taxi, loading, staleness and company conditions,
 * then launches a coroutine that flushes pending edits, generates the DeCA while holding
 * saveMutex, and swaps in the returned operations and document list. The Compose state holders
 * passed in carry the busy flag, save state and conflict flags between the guard checks, the
 * coroutine and its finishing step. A company, account and token triple is captured before launch
 * and compared with currentQuoteIdentity after suspensions, so results that arrive after a session
 * or company switch are dropped.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitReservationView
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Creates a DeCA for the selected service.
 *
 * Pending changes are saved first; the document is then generated while holding the save lock,
 * and the service operations and document list are replaced with the generated result.
 */
private fun generatePendingServiceDeca(
    company: CompanyAccess,
    token: String,
    initialSession: SessionPayload,
    scope: CoroutineScope,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    drivers: MutableState<List<DriverAccess>>,
    missingServiceDecaData: MutableState<MissingServiceDecaData?>,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>?>,
    documents: MutableState<List<DecaDocument>>,
    documentOperationNeedsReview: MutableState<Boolean>,
    selected: PassengerService
) {
    // The plate match ignores case, so "1234abc" matches a taxi vehicle "1234ABC"; a blank plate
    // never counts as a taxi.
    val taxiVehicle = selected.vehiclePlate.isNotBlank() &&
        opsData.value.vehicles.any { vehicle -> vehicle.isTaxi && vehicle.plate.equals(selected.vehiclePlate, ignoreCase = true) }
    // A taxi service already linked to a document (decaDocumentId above zero) is let through; only
    // unlinked taxi services are refused.
    if (taxiVehicle && selected.decaDocumentId <= 0L) {
        showMessage(
            message, error,
            "Los servicios de taxi no generan una hoja DeCA de autobús.",
            true
        )
        return
    }
    // A databaseReadyCompanyId that differs from companyId means the current company's data is not
    // loaded yet, so generation waits.
    if (busy.value || databaseReadyCompanyId.longValue != companyId.value || snapshotConflict.value) {
        showMessage(message, error, "Espera a que termine la carga o el guardado antes de generar el DeCA.", true)
        return
    }
    val persisted = opsData.value.services.firstOrNull { service -> service.id == selected.id }
    // Equality against the stored copy rejects any edited service, and also a service no longer
    // present, since firstOrNull then gives null.
    if (persisted != selected) {
        showMessage(message, error, "El servicio cambió. Actualiza Servicios antes de generar el DeCA.", true)
        return
    }
    // All three company conditions must hold; failing any one stops generation.
    if (!company.isOwner || !company.subscriptionActive || !company.legalOk) {
        showMessage(
            message, error,
            "Revisa la gestión y las condiciones pendientes de la empresa antes de generar el DeCA.",
            true
        )
        return
    }
    try {
        // Called only to validate the request; its result is discarded. Missing data is stored for
        // the UI and no coroutine is started.
        pendingServiceDecaRequest(companyId.value, selected, drivers.value)
    } catch (requirements: MissingServiceDecaData) {
        missingServiceDecaData.value = requirements
        return
    } catch (failure: Exception) {
        showMessage(
            message,
            error,
            failure.message ?: "Revisa los datos del servicio antes de generar el DeCA.",
            true
        )
        return
    }
    // Targets are captured here so later state changes cannot redirect the coroutine; toList takes
    // a copy of the driver list.
    val targetCompany = companyId.value
    val targetToken = token
    val targetAccount = initialSession.account.id
    val quoteIdentity = Triple(targetCompany, targetAccount, targetToken)
    val selectedDrivers = drivers.value.toList()
    // Setting busy before launch makes a second tap fail the busy check above until
    // finishPendingGeneration clears it.
    busy.value = true
    scope.launch {
        var databaseRefreshStarted = false
        var createAttempted = false
        var createCompleted = false
        // Runs once the coroutine ends, unless the workspace moved to another company or session.
        fun finishPendingGeneration() {
            // After a company or session switch, busy and the save state belong to the new
            // workspace and are left alone.
            if (quoteIdentity != currentQuoteIdentity.value) return
            // A creation that was attempted but never confirmed, for example one cut off by
            // cancellation, may exist on the server, so it is flagged for review.
            if (createAttempted && !createCompleted) {
                snapshotConflict.value = true
                documentOperationNeedsReview.value = true
                showSnapshotConflictDialog.value = true
            }
            // This restores the readiness cleared before generation. The save state becomes
            // "error" on conflict, "saved" when the saved and current data match, otherwise
            // "pending".
            if (databaseRefreshStarted) {
                databaseReadyCompanyId.longValue = targetCompany
                saveState.value = when {
                    snapshotConflict.value -> "error"
                    lastSavedData.value == opsData.value -> "saved"
                    else -> "pending"
                }
            }
            busy.value = false
        }
        try {
            flushLatest(
                snapshotConflict, companyId, showSnapshotConflictDialog,
                lastSavedData, opsData, saveMutex, api, token, saveState,
                lastSavedTime, databaseSaveWarningShown, reservationView,
                reservationRetryKey, targetCompany
            )
            // Returning here still runs the finally block, which exits at once because the
            // identity differs.
            if (quoteIdentity != currentQuoteIdentity.value) return@launch
            // Clearing readiness makes the guard at the start reject new generations while the
            // refresh runs.
            databaseReadyCompanyId.longValue = 0L
            saveState.value = "loading"
            databaseRefreshStarted = true
            saveMutex.withLock {
                // The last lambda sets createAttempted, which later decides whether a failure is
                // treated as a possibly half-finished creation.
                val generated = generateSavedServiceDeca(
                    targetCompany,
                    selected,
                    selectedDrivers,
                    { api.loadPassengerOps(targetToken, targetCompany) },
                    { request -> api.createDecaDocument(targetToken, request) },
                    { quoteIdentity == currentQuoteIdentity.value },
                    { createAttempted = true }
                )
                opsData.value = generated.operations
                lastSavedData.value = generated.operations
                // The new document goes first and distinctBy keeps the first occurrence, so [7
                // new] + [9, 7 old] gives [7 new, 9].
                documents.value = (listOf(generated.document) + documents.value).distinctBy { document ->
                    document.id
                }
                // This is set only after the state is replaced, so the finishing step raises no
                // conflict for a successful run.
                createCompleted = true
                databaseReadyCompanyId.longValue = targetCompany
                saveState.value = "saved"
                lastSavedTime.value = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                // A status of "review" or "invalid" appends a warning to the message and shows it
                // as an error.
                val needsCustomerReview = generated.document.clientRegistrationStatus in
                    setOf("review", "invalid")
                showMessage(
                    message,
                    error,
                    "DeCA #${generated.document.id} generado y vinculado al servicio ${selected.reference.ifBlank { "#${selected.id}" }}." +
                        if (needsCustomerReview) " Revisa Clientes: hay una ficha ambigua o el NIF no permite identificar al cliente." else "",
                    needsCustomerReview
                )
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown rather than reported. The finally block still runs and
            // flags a conflict if creation had been attempted.
            throw cancellation
        } catch (requirements: MissingServiceDecaData) {
            if (quoteIdentity == currentQuoteIdentity.value) missingServiceDecaData.value = requirements
        } catch (failure: Exception) {
            if (quoteIdentity == currentQuoteIdentity.value) {
                // Once creation was attempted the server may hold the document, so the workspace
                // is locked into conflict review instead of offering a plain retry.
                if (createAttempted) {
                    snapshotConflict.value = true
                    documentOperationNeedsReview.value = true
                    showSnapshotConflictDialog.value = true
                    showMessage(
                        message,
                        error,
                        "No se pudo comprobar toda la generación del DeCA. Recarga el servicio y comprueba su documento antes de reintentar. ${failure.message.orEmpty()}",
                        true
                    )
                } else {
                    showMessage(
                        message,
                        error,
                        failure.message ?: "No se pudo comprobar el servicio. Actualiza Servicios y vuelve a intentarlo.",
                        true
                    )
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so busy is always cleared for the
            // same session.
            finishPendingGeneration()
        }
    }
}
