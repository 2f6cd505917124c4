/*
 * Adapts remindServiceDriver into a (PassengerService) -> Unit function value for places that
 * expect a per-service callback. The token, company, reminder-availability map, coroutine scope,
 * shared Compose states and API client are bound at construction. Each call then supplies only the
 * service.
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
 * Implementing the function type lets callers invoke an instance like a lambda. Both the fixed
 * token and company and the State-backed currentFleetCompanyId and currentFleetToken are passed
 * on, so remindServiceDriver decides which of them it uses.
 */
internal class RemindServiceDriverHandler(
    private val token: String,
    private val company: CompanyAccess,
    private val serviceReminderAvailableAt: SnapshotStateMap<Long, Long>,
    private val scope: CoroutineScope,
    private val companyId: MutableState<Long>,
    private val opsData: MutableState<PassengerOpsData?>,
    private val busy: MutableState<Boolean>,
    private val databaseReadyCompanyId: MutableLongState,
    private val snapshotConflict: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData?>,
    private val message: MutableState<String?>,
    private val error: MutableState<Boolean>,
    private val drivers: MutableState<List<DriverAccess>>,
    private val api: DecaApiClient,
    private val currentFleetCompanyId: State<Long>,
    private val currentFleetToken: State<String>
) : (PassengerService) -> Unit {
    /**
     * This is not a suspend function, so it can be called from plain UI callbacks. Any
     * asynchronous work has to go through the scope handed to remindServiceDriver.
     */
    override fun invoke(candidate: PassengerService) {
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
            service = candidate
        )
    }
}
