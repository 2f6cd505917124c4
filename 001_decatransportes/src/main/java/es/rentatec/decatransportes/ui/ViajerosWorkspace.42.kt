/*
 * Runs the multi-vehicle group confirmation as one guarded workflow over shared Compose state. It
 * checks readiness, flushes pending work, optionally verifies Canarias support, then confirms
 * under the save mutex through IO-dispatched API callbacks. After that it publishes the reloaded
 * operations and documents and notifies drivers. The quote identity captured at the start is
 * rechecked after each suspension, so a company switch stops state writes. After a started
 * attempt, failures or cancellation mark a snapshot conflict, and the finally block settles the
 * save status and the busy flag.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Confirms the selected multi-vehicle services, merges the new DeCA documents
 * and notifies the drivers of the newly confirmed services.
 */
private suspend fun completeMultiVehicleGroup(
    saveMutex: Mutex,
    creditRecoveryStatus: MutableState<CreditRecoveryStatus>,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    drivers: MutableState<List<DriverAccess>>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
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
    if (choice.generateNow) {
        // Credit recovery readiness is only demanded when DeCA documents are generated now.
        requireCreditRecoveryReady(creditRecoveryStatus)
    }
    // This guard sits outside the try, so a failure here throws before busy is set and leaves all
    // flags untouched.
    check(!busy.value && !snapshotConflict.value && databaseReadyCompanyId.longValue == companyId.value) {
        "Actualiza Servicios antes de confirmar el grupo."
    }
    // The first element is passed as the company id to every API call and is also compared with
    // companyId at the guard.
    val identity = currentQuoteIdentity.value
    // The drivers are copied before any suspension, so later edits to the list do not change who
    // is confirmed.
    val selectedDrivers = drivers.value.toList()
    busy.value = true
    // These flags steer catch and finally: attempted is set by the confirmation callback,
    // reloadStarted once readiness is cleared, and saved once the results are published.
    var attempted = false
    var reloadStarted = false
    var saved = false
    try {
        flushLatest(
            snapshotConflict,
            companyId,
            showSnapshotConflictDialog,
            lastSavedData,
            opsData,
            saveMutex,
            quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            api,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            identity.first
        )
        // flushLatest suspends, so the identity must still match before continuing.
        check(identity == currentQuoteIdentity.value) { "La empresa ha cambiado." }
        // Canarias support is only checked when a bus (not a taxi) still needs a new DeCA.
        if (choice.generateNow && choice.canarias != null && requested.any { service ->
                service.decaDocumentId <= 0L && !opsData.value.vehicles.any {
                    // A service with decaDocumentId 0 whose plate matches a taxi vehicle does not
                    // trigger the Canarias check.
                    it.isTaxi && sameMultiVehiclePlate(it.plate, service.vehiclePlate)
                }
            }
        ) {
            withContext(Dispatchers.IO) {
                api.ensureCanariasSupported(identity.third, identity.first)
            }
            check(identity == currentQuoteIdentity.value) { "La empresa ha cambiado." }
        }
        // Clearing readiness makes the guard above fail for any overlapping call until it is
        // restored here or in finally.
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        reloadStarted = true
        // The mutex is held for the whole confirmation, including the final fetch, so other saves
        // taking saveMutex wait for it.
        val result = saveMutex.withLock {
            confirmMultiVehicleGroup(
                identity.first,
                requested,
                selectedDrivers,
                {
                    withContext(Dispatchers.IO) {
                        api.fetchPassengerOperations(identity.third, identity.first)
                    }
                },
                { request ->
                    withContext(Dispatchers.IO) {
                        api.createDocument(identity.third, identity.first, request)
                    }
                },
                { service ->
                    withContext(Dispatchers.IO) {
                        api.prepareServiceConfirmation(identity.third, identity.first, service)
                    }
                },
                { identity == currentQuoteIdentity.value },
                choice,
                { attempted = true },
                { done, total ->
                    showMessage(message, error, "Confirmando servicio ${done + 1} de $total…", false)
                }
            )
        }
        check(identity == currentQuoteIdentity.value) { "La empresa ha cambiado." }
        opsData.value = result.operations
        lastSavedData.value = result.operations
        saved = true
        // New documents come first, so on a duplicate id distinctBy keeps the freshly returned
        // copy.
        documents.value = (result.documents + documents.value).distinctBy { it.id }
        databaseReadyCompanyId.longValue = identity.first
        saveState.value = "saved"
        reservationRetryKey.intValue = reservationRetryKey.intValue + 1

        var notificationWarnings = 0
        // Each notification is independent: a false result or an exception adds one warning and
        // the loop continues. The catch rethrows cancellation so the coroutine can still be
        // cancelled.
        for (service in result.newlyConfirmed) {
            try {
                val delivered = withContext(Dispatchers.IO) {
                    api.notifyServiceDriver(identity.third, identity.first, service, service.decaDocumentId)
                }
                if (!delivered) {
                    notificationWarnings++
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                notificationWarnings++
            }
        }
        val confirmationMessage = if (choice.generateNow) {
            "Grupo confirmado. ${result.documents.size} DeCA nuevos; taxis sin DeCA."
        } else {
            "Grupo confirmado. Los autocares sin hoja quedan con el DeCA pendiente; los taxis no generan DeCA."
        }
        // The error flag follows the warnings: with 2 failed notices the text gets the driver
        // warning and is shown as an error.
        showMessage(
            message,
            error,
            confirmationMessage + " Todos los precios y cobros se han verificado." +
                if (notificationWarnings > 0) {
                    " No se pudo entregar el aviso a $notificationWarnings conductor(es); revisa su acceso móvil."
                } else {
                    ""
                },
            notificationWarnings > 0
        )
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        // Failures before the confirmation callback ran, or after a company switch, propagate
        // without the partial-completion dialog.
        if (identity == currentQuoteIdentity.value && attempted) {
            snapshotConflict.value = true
            documentOperationNeedsReview.value = true
            showSnapshotConflictDialog.value = true
            showMessage(
                message,
                error,
                "La confirmación puede estar parcialmente completada. Actualiza Servicios y abre «Ver grupo»; " +
                    "las confirmaciones y los DeCA ya guardados se conservarán. " + failure.message.orEmpty(),
                true
            )
        }
        throw failure
    } finally {
        if (identity == currentQuoteIdentity.value) {
            // This also covers cancellation, which bypasses the catch above: a started but
            // unpublished confirmation still forces a review.
            if (attempted && !saved) {
                snapshotConflict.value = true
                documentOperationNeedsReview.value = true
                showSnapshotConflictDialog.value = true
            }
            if (reloadStarted) {
                databaseReadyCompanyId.longValue = identity.first
                // The status becomes "error" on conflict, "saved" when the live data equals the
                // last saved data, and "pending" otherwise.
                saveState.value = if (snapshotConflict.value) {
                    "error"
                } else if (lastSavedData.value == opsData.value) {
                    "saved"
                } else {
                    "pending"
                }
            }
            // busy is only reset here when the identity is unchanged.
            busy.value = false
        }
    }
}
