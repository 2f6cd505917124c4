/*
 * Bundles the token, company, coroutine scope, API client and state holders that a driver reminder
 * needs into an object usable as a (PassengerService) -> Unit callback. Calling it forwards all of
 * them, with the chosen service, to remindServiceDriver.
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
 * token and company are fixed when the object is built, whereas currentFleetCompanyId and
 * currentFleetToken are State holders. remindServiceDriver therefore receives both the captured
 * values and the live ones as they stand when it is invoked.
 */
private class ServiceDriverReminder(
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
    private val drivers: MutableState<List<DriverAccess>?>,
    private val api: DecaApiClient,
    private val currentFleetCompanyId: State<Long>,
    private val currentFleetToken: State<String>,
) : (PassengerService) -> Unit {

    /**
     * Returns Unit, so any outcome is visible only through the passed holders such as message,
     * error, busy and serviceReminderAvailableAt. scope is passed along so the callee can run
     * coroutines in it.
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
            service = service,
        )
    }
}
