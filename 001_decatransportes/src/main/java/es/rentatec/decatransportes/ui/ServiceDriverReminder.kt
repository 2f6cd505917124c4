/*
 * Builds a per-service reminder callback. For each candidate, it calls remindServiceDriver with
 * the token and company captured when the callback was made, plus the shared state holders, API
 * client and coroutine scope. serviceReminderAvailableAt is a snapshot map from Long to Long. The
 * same map instance goes to every invocation, so any entries it holds are shared across reminders.
 * Both the captured token and company and the holders for the current fleet company id and token
 * are passed, so the callee receives the values from creation time as well as the live ones.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService

import kotlinx.coroutines.CoroutineScope

/**
 * The returned lambda is not a suspend function. The scope is forwarded so the callee has a
 * coroutine scope available. The token is read when the callback is created and is not refreshed
 * later.
 */
private fun serviceDriverReminder(
    token: String,
    company: CompanyAccess,
    serviceReminderAvailableAt: SnapshotStateMap<Long, Long>,
    scope: CoroutineScope,
    companyIdState: MutableState<Long>,
    opsDataState: MutableState<PassengerOpsData>,
    busyState: MutableState<Boolean>,
    databaseReadyCompanyIdState: MutableLongState,
    snapshotConflictState: MutableState<Boolean>,
    lastSavedDataState: MutableState<PassengerOpsData>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    driversState: MutableState<List<DriverAccess>>,
    api: DecaApiClient,
    currentFleetCompanyIdState: State<Long>,
    currentFleetTokenState: State<String>
): (PassengerService) -> Unit {
    // Each invocation makes one remindServiceDriver call for the given candidate and returns
    // nothing. The callback keeps no record between calls.
    return { candidate ->
        remindServiceDriver(
            token = token,
            company = company,
            serviceReminderAvailableAt = serviceReminderAvailableAt,
            scope = scope,
            companyIdState = companyIdState,
            opsDataState = opsDataState,
            busyState = busyState,
            databaseReadyCompanyIdState = databaseReadyCompanyIdState,
            snapshotConflictState = snapshotConflictState,
            lastSavedDataState = lastSavedDataState,
            messageState = messageState,
            errorState = errorState,
            driversState = driversState,
            api = api,
            currentFleetCompanyIdState = currentFleetCompanyIdState,
            currentFleetTokenState = currentFleetTokenState,
            candidate = candidate
        )
    }
}
