/*
 * Confirms a group of passenger services. Inside a wrapper that reports failures, and while
 * holding the shared save mutex, it requests milestone ids for the services. It then saves
 * confirmation updates built from those ids against the current operations snapshot. Finally it
 * invalidates service dependencies, refreshes documents and confirms the group's inputs. The quote
 * identity captured at the start decides whether failures are reported and whether the save may
 * continue, so an operation started on one quote stops acting once another quote is current.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun confirmWorkspaceServices(
    scope: CoroutineScope,
    services: List<PassengerService>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    saveMutex: Mutex,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    drivers: MutableState<List<DriverAccess>>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    // Captured once before any suspension, so later comparisons with currentQuoteIdentity.value
    // detect a quote switch during the operation. Triple compares all three components, so a
    // change in either Long or in the String counts as a different quote.
    val sourceQuote = currentQuoteIdentity.value
    runWorkspaceServiceOperation(
        scope = scope,
        onFailure = {
            // Only report the failure while the quote the operation started on is still current.
            if (sourceQuote == currentQuoteIdentity.value) {
                showMessage(
                    message = message,
                    error = error,
                    text = "No se pudo completar la confirmación del grupo. Actualiza Servicios y revisa sus fichas. ${it.message.orEmpty()}",
                    isError = true
                )
            }
        },
        action = {
            saveMutex.withLock {
                // Milestone ids are requested first because the confirmation updates below are
                // built from them.
                val milestoneIds = requestWorkspaceMilestones(
                    services = services,
                    sourceQuote = sourceQuote,
                    currentQuoteIdentity = currentQuoteIdentity,
                    message = message,
                    error = error
                ) { text, isError ->
                    showMessage(message, error, text, isError)
                }
                // The required snapshot and identity are read at this point, after the milestone
                // request, while shouldContinue still compares against sourceQuote. applySavedData
                // passes the returned data to applyDatabaseSnapshotAfterSave. It also increments
                // reservationRetryKey inside runCatching, so an exception from that increment is
                // swallowed.
                saveServicesNow(
                    updates = prepareMilestoneConfirmationUpdates(
                        selectedServices = services,
                        currentDrivers = drivers.value,
                        currentReservationView = reservationView.value,
                        serviceMilestoneIds = milestoneIds
                    ),
                    requiredSnapshot = opsData.value,
                    requiredSnapshotIdentity = currentQuoteIdentity.value,
                    api = api,
                    token = token,
                    companyId = companyId,
                    saveState = saveState,
                    lastSavedTime = lastSavedTime,
                    saveMutex = saveMutex,
                    snapshotConflict = snapshotConflict,
                    showSnapshotConflictDialog = showSnapshotConflictDialog,
                    message = message,
                    error = error,
                    isError = true,
                    shouldContinue = { sourceQuote == currentQuoteIdentity.value },
                    showWarning = { text, isError ->
                        showMessage(message, error, text, isError)
                    },
                    applySavedData = {
                        applyDatabaseSnapshotAfterSave(
                            savedData = it,
                            currentDrivers = drivers.value,
                            opsData = opsData,
                            lastSavedData = lastSavedData,
                            databaseReadyCompanyId = databaseReadyCompanyId,
                            companyId = companyId,
                            drivers = drivers,
                            showConfirmedMessage = {
                                showMessage(message, error, it, false)
                            },
                            invalidateGroupedLists = {
                                runCatching { reservationRetryKey.intValue++ }
                            }
                        )
                    },
                    acknowledgeDriverOverlay = { acknowledgeServicesConflictDrivers() }
                )
                // Runs after saveServicesNow returns, still inside the lock.
                invalidateServiceDependencyEpoch(message = message, error = error)
                // The document refresh is best-effort. If the fetch throws, the old list stays and
                // documentOperationNeedsReview keeps its value, because it is cleared only after a
                // successful fetch.
                runCatching {
                    // A companyId of 0 or below is sent as null; for example, 0 becomes null and
                    // 12 stays 12.
                    documents.value = api.documents(token, companyId.value.takeIf { it > 0 })
                    documentOperationNeedsReview.value = false
                }
                // Input confirmation comes last and also receives sourceQuote, so it can compare
                // it with the quote that is current by then.
                confirmServiceGroupInputs(
                    services = services,
                    sourceQuote = sourceQuote,
                    currentQuoteIdentity = currentQuoteIdentity,
                    message = message,
                    error = error
                )
            }
        }
    )
}
