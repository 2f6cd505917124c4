/*
 * Wraps one fixed set of screen state holders, the API client and the session token into an object
 * that can be called with just a PassengerService. Each call forwards that service and every
 * captured value to remindServiceDriver. The object can then be handed wherever a plain
 * (PassengerService) -> Unit callback is expected.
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
 * Implements the function type directly, so an instance can be passed as a callback. The Compose
 * state objects are captured as holders rather than as their current values.
 */
private class RemindServiceDriverReference(
    private val token: String,
    private val company: CompanyAccess,
    private val serviceReminderAvailableAt: SnapshotStateMap<Long, Long>,
    private val scope: CoroutineScope,
    private val companyId: MutableState<Long>,
    private val opsData: MutableState<PassengerOpsData>,
    private val busy: MutableState<Boolean>,
    private val databaseReadyCompanyId: MutableLongState,
    private val snapshotConflict: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val drivers: MutableState<List<DriverAccess>>,
    private val api: DecaApiClient,
    private val currentFleetCompanyId: State<Long>,
    private val currentFleetToken: State<String>
) : (PassengerService) -> Unit {
    override fun invoke(service: PassengerService) {
        // Named arguments keep the long, mostly same-typed parameter list from being wired in the
        // wrong order. The captured token and the currentFleetToken holder are both passed.
        remindServiceDriver(
            service = service,
            company = company,
            serviceReminderAvailableAt = serviceReminderAvailableAt,
            scope = scope,
            companyId = companyId,
            opsData = opsData,
            busy = busy,
            databaseReadyCompanyId = databaseReadyCompanyId,
            snapshotConflict = snapshotConflict,
            lastSavedData = lastSavedData,
            message = message,
            error = error,
            drivers = drivers,
            api = api,
            token = token,
            currentFleetCompanyId = currentFleetCompanyId,
            currentFleetToken = currentFleetToken
        )
    }
}
