/*
 * Confirms a group of passenger services across several vehicles for one company, then stores the
 * result in Compose state and notifies the drivers. The quote identity is captured once at the
 * start and checked again after each suspending step. If the company changes, the work stops
 * instead of writing into the new company's state. The busy flag, databaseReadyCompanyId and
 * saveState act as a guard around the run. The catch and finally blocks use three progress flags
 * to tell a clean failure from a remote confirmation that may have been only partly applied.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Confirms the requested services as one multi-vehicle group, stores the result and notifies the drivers.
internal suspend fun completeMultiVehicleGroup(
    saveMutex: Mutex,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    drivers: MutableState<List<DriverAccess>>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    documents: MutableState<List<DecaDocument>>,
    documentOperationNeedsReview: MutableState<Boolean>,
    requested: List<PassengerService>,
    choice: MultiVehicleDecaChoice
) {
    // The function refuses to start while another operation is busy, while a snapshot conflict is
    // open, or while the database-ready id differs from the selected company.
    if (busy.value || snapshotConflict.value || databaseReadyCompanyId.longValue != companyId.value) {
        throw IllegalStateException("Actualiza Servicios antes de confirmar el grupo.")
    }
    // Identity.first is used as the company id and identity.third as the token, here and in every
    // API call below.
    val identity = currentQuoteIdentity.value
    // The driver list is copied here, so later edits to drivers do not change the group being
    // confirmed.
    val selectedDrivers = drivers.value.toList()
    busy.value = true
    // These flags record how far the run got, so the cleanup code can decide whether the remote
    // data may need review.
    var remoteAttemptStarted = false
    var resultApplied = false
    var databaseLoadStarted = false
    try {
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
            identity.first
        )
        // A failed check throws IllegalStateException. Since no remote attempt has started yet,
        // the catch block only rethrows it.
        check(identity == currentQuoteIdentity.value) { "La empresa ha cambiado." }
        // Services without a DeCA that are not matched to a taxi need Canarias support checked first.
        val canRequireCanarias = choice.generateNow &&
            choice.canarias != null &&
            requested.any { service ->
                service.decaDocumentId <= 0L &&
                    !opsData.value.vehicles.any { vehicle ->
                        vehicle.isTaxi() && sameMultiVehiclePlate(
                            vehicle.plate,
                            service.vehiclePlate
                        )
                    }
            }
        // The Canarias support call runs only when DeCAs are generated now and at least one
        // service has neither a DeCA id above zero nor a plate matching a taxi.
        if (canRequireCanarias) {
            withContext(Dispatchers.IO) {
                api.ensureCanariasSupported(identity.third, identity.first)
            }
            check(identity == currentQuoteIdentity.value) { "La empresa ha cambiado." }
        }
        // Clearing the ready id makes the precondition at the top fail for any overlapping call
        // while the load runs. It is restored after success or in finally.
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        databaseLoadStarted = true
        // Holding saveMutex keeps this confirmation from interleaving with other saves that lock
        // the same mutex.
        val result = saveMutex.withLock {
            confirmMultiVehicleGroup(
                companyId = identity.first,
                requested = requested,
                drivers = selectedDrivers,
                loadCurrent = {
                    withContext(Dispatchers.IO) {
                        fetchPassengerOps(api, identity)
                    }
                },
                createDocument = { request ->
                    withContext(Dispatchers.IO) {
                        createDocument(api, identity, request)
                    }
                },
                syncDocument = { service ->
                    withContext(Dispatchers.IO) {
                        syncServiceDocument(api, identity, service)
                    }
                },
                canContinue = { identity == currentQuoteIdentity.value },
                choice = choice,
                remoteAttemptStarted = { remoteAttemptStarted = true },
                progress = { group, total ->
                    updateGroupProgress(message, error, group, total)
                }
            )
        }
        // If the company changed while the lock was held, the result is dropped. The identity
        // tests in catch and finally then skip all state updates.
        check(identity == currentQuoteIdentity.value) { "La empresa ha cambiado." }
        opsData.value = result.operations
        // Setting both values to the same operations means the finally block computes the state as
        // "saved".
        lastSavedData.value = result.operations
        resultApplied = true
        // Los documentos nuevos van primero; se descartan duplicados por id.
        documents.value = (result.documents + documents.value)
            .distinctBy { document -> document.id }
        databaseReadyCompanyId.longValue = identity.first
        saveState.value = "saved"
        reservationRetryKey.intValue += 1
        var notificationFailures = 0
        // A notification that returns false or throws is only counted. For example, three drivers
        // with one false and one exception give two failures and an error-styled message, but the
        // confirmation stays applied.
        result.newlyConfirmed.forEach { service ->
            try {
                val delivered = withContext(Dispatchers.IO) {
                    api.notifyServiceDriver(
                        token = identity.third,
                        companyId = identity.first,
                        service = service,
                        documentId = service.decaDocumentId
                    )
                }
                if (!delivered) notificationFailures++
            } catch (cancelled: CancellationException) {
                // Cancellation is passed on so the coroutine stops instead of being counted as a
                // delivery failure.
                throw cancelled
            } catch (notifyFailure: Exception) {
                notificationFailures++
            }
        }
        val base = if (choice.generateNow) {
            "Grupo confirmado. ${result.documents.size} DeCA nuevos; taxis sin DeCA."
        } else {
            "Grupo confirmado. Los autocares sin hoja quedan con el DeCA pendiente; los taxis no generan DeCA."
        }
        val warning = if (notificationFailures > 0) {
            " No se pudo entregar el aviso a $notificationFailures conductor(es); revisa su acceso móvil."
        } else {
            ""
        }
        showMessage(
            message = message,
            error = error,
            text = "$base Todos los precios y cobros se han verificado.$warning",
            isError = notificationFailures > 0
        )
    } catch (cancelled: CancellationException) {
        // Cancellation skips the partial-completion message, but the finally block still flags a
        // remote attempt that had no result applied.
        throw cancelled
    } catch (failure: Exception) {
        // The partial-completion warning appears only for the same company and only once a remote
        // attempt has begun. Earlier failures leave the data as it was.
        if (identity == currentQuoteIdentity.value && remoteAttemptStarted) {
            snapshotConflict.value = true
            documentOperationNeedsReview.value = true
            showSnapshotConflictDialog.value = true
            showMessage(
                message = message,
                error = error,
                text = "La confirmación puede estar parcialmente " +
                    "completada. Actualiza Servicios y abre «Ver grupo»; las confirmaciones y los " +
                    "DeCA ya guardados se conservarán. ${failure.message.orEmpty()}",
                isError = true
            )
        }
        throw failure
    } finally {
        if (identity == currentQuoteIdentity.value) {
            // This also covers cancellation, where the catch block did not mark the conflict.
            if (remoteAttemptStarted && !resultApplied) {
                snapshotConflict.value = true
                documentOperationNeedsReview.value = true
                showSnapshotConflictDialog.value = true
            }
            if (databaseLoadStarted) {
                databaseReadyCompanyId.longValue = identity.first
                // The state is "error" when a conflict is open, "saved" when the operations match
                // the last saved data, and "pending" otherwise.
                saveState.value = when {
                    snapshotConflict.value -> "error"
                    lastSavedData.value == opsData.value -> "saved"
                    else -> "pending"
                }
            }
            // Busy is cleared only when the company is unchanged.
            busy.value = false
        }
    }
}
