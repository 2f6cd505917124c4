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

// Binds the workspace state so a service row can trigger the driver reminder.
private fun remindServiceDriverAction(
    token: String,
    company: CompanyAccess,
    serviceReminderAvailableAt: SnapshotStateMap<Long, Long>,
    scope: CoroutineScope,
    companyId: MutableState<Long>,
    opsData: MutableState<PassengerOpsData>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    snapshotConflict: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    drivers: MutableState<List<DriverAccess>>,
    api: DecaApiClient,
    currentFleetCompanyId: State<Long>,
    currentFleetToken: State<String>
): (PassengerService) -> Unit = { service ->
    remindServiceDriver(
        token,
        company,
        serviceReminderAvailableAt,
        scope,
        companyId,
        opsData,
        busy,
        databaseReadyCompanyId,
        snapshotConflict,
        lastSavedData,
        message,
        error,
        drivers,
        api,
        currentFleetCompanyId,
        currentFleetToken,
        service
    )
}
