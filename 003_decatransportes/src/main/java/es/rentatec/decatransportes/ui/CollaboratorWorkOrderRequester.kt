/*
 * Packages the state holders that a collaborator work-order request needs into one object that can
 * be passed wherever a (List<PassengerService>) -> Unit callback is expected. Calling it forwards
 * every held holder, plus the given services, to requestCollaboratorWorkOrder.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService

private class CollaboratorWorkOrderRequester(
    private val company: CompanyAccess,
    private val busy: MutableState<Boolean>,
    private val databaseReadyCompanyId: MutableLongState,
    private val companyId: MutableState<Long>,
    private val snapshotConflict: MutableState<Boolean>,
    private val opsData: MutableState<PassengerOpsData?>,
    private val lastSavedData: MutableState<PassengerOpsData?>,
    private val message: MutableState<String?>,
    private val error: MutableState<Boolean>,
    private val collaboratorWorkOrderServices: MutableState<List<PassengerService>>,
) : (List<PassengerService>) -> Unit {

    /**
     * Passes the holders themselves rather than their values, so requestCollaboratorWorkOrder
     * reads and writes whatever state is current when invoked, not when this object was built. Any
     * outcome reaches the UI only through those holders, since invoke returns Unit.
     */
    override fun invoke(services: List<PassengerService>) {
        requestCollaboratorWorkOrder(
            company = company,
            busy = busy,
            databaseReadyCompanyId = databaseReadyCompanyId,
            companyId = companyId,
            snapshotConflict = snapshotConflict,
            opsData = opsData,
            lastSavedData = lastSavedData,
            message = message,
            error = error,
            collaboratorWorkOrderServices = collaboratorWorkOrderServices,
            services = services,
        )
    }
}
