/*
 * Wraps requestCollaboratorWorkOrder in a callback that takes only the list of services, with the
 * company and every state holder fixed when the callback is built. Callers can then hold a
 * single-argument function and pass it around without carrying the state holders themselves.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService

/**
 * The holder objects are captured, not their current values. Each invocation therefore passes the
 * same holders, and whatever they contain at that moment goes with them.
 */
private fun collaboratorWorkOrderRequester(
    company: CompanyAccess,
    busyState: MutableState<Boolean>,
    databaseReadyCompanyIdState: MutableLongState,
    companyIdState: MutableState<Long>,
    snapshotConflictState: MutableState<Boolean>,
    opsDataState: MutableState<PassengerOpsData>,
    lastSavedDataState: MutableState<PassengerOpsData>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    collaboratorWorkOrderServicesState: MutableState<List<PassengerService>>
): (List<PassengerService>) -> Unit {
    // Each call makes exactly one requestCollaboratorWorkOrder call with the given list. Nothing
    // is cached between calls, and an empty list is forwarded unchanged.
    return { services ->
        requestCollaboratorWorkOrder(
            company = company,
            busyState = busyState,
            databaseReadyCompanyIdState = databaseReadyCompanyIdState,
            companyIdState = companyIdState,
            snapshotConflictState = snapshotConflictState,
            opsDataState = opsDataState,
            lastSavedDataState = lastSavedDataState,
            messageState = messageState,
            errorState = errorState,
            collaboratorWorkOrderServicesState = collaboratorWorkOrderServicesState,
            services = services
        )
    }
}
