/*
 * Bundles a fixed set of Compose state holders, an API client, a coroutine scope, a token and a
 * company into one object that can be passed wherever a (PassengerService) -> Unit callback is
 * expected. Calling it with a service forwards every captured value, plus that service, to
 * remindServiceDriver. The handler has no logic or state of its own beyond these references.
 * Writes made through the MutableState and map references reach anything else holding the same
 * instances.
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
 * Implementing the function type lets an instance stand in for a lambda. currentFleetCompanyId and
 * currentFleetToken are kept as State holders rather than plain values, so the callee receives the
 * holders themselves instead of a value captured at construction.
 */
internal class ServiceReminderHandler(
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
    /**
     * Named arguments match each of the seventeen values to its parameter by name, so same-typed
     * states such as the two Long or two String holders cannot be swapped by position.
     */
    override fun invoke(service: PassengerService) {
        remindServiceDriver(
            token = token,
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
            currentFleetCompanyId = currentFleetCompanyId,
            currentFleetToken = currentFleetToken,
            service = service
        )
    }
}
