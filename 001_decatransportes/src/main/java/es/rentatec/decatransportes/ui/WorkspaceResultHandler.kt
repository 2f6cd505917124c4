/*
 * Packages the handling of a WorkspaceResult as a plain, non-suspending callback of type
 * (WorkspaceResult) -> Unit. Navigation, busy and message state, seed holders for services,
 * clients, vehicles and incidents, focused ids and the company context are captured at
 * construction. Each invocation hands all of them, plus the result, to openWorkspaceResult. Since
 * the holders are shared by reference, whatever that function writes becomes visible to the
 * composables observing them.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.util.WorkspaceResult

import java.time.LocalDate

/**
 * fiscalTest and company are plain values fixed when the handler is built, so a change of company
 * or test mode needs a new instance. Everything else is a state holder that is read and written at
 * call time. The id fields use MutableLongState, Compose's primitive long holder, which avoids
 * boxing on each read and write. As a private top-level class, it can be referenced only from
 * within this file.
 */
private class WorkspaceResultHandler(
    private val marketplace: VehicleMarketplaceState,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val quoteBusy: MutableState<Boolean>,
    private val quoteHasUnsaved: MutableState<Boolean>,
    private val quoteExitAction: MutableState<(() -> Unit)?>,
    private val busy: MutableState<Boolean>,
    private val databaseReadyCompanyId: MutableLongState,
    private val companyId: MutableState<Long>,
    private val opsData: MutableState<PassengerOpsData>,
    private val documents: MutableState<List<DecaDocument>?>,
    private val invoices: MutableState<List<PassengerInvoice>?>,
    private val fiscalTest: Boolean,
    private val company: CompanyAccess,
    private val helpOpen: MutableState<Boolean>,
    private val pendingDecaServiceId: MutableLongState,
    private val pendingCanariasService: MutableState<PassengerService?>,
    private val serviceSeed: MutableState<PassengerService?>,
    private val draft: MutableState<DecaDocument?>,
    private val revision: MutableState<DecaDocument?>,
    private val focusedInvoiceId: MutableLongState,
    private val focusedDocumentId: MutableLongState,
    private val dispatchSeedDay: MutableState<LocalDate?>,
    private val clientSeed: MutableState<PassengerClient?>,
    private val vehicleSeed: MutableState<PassengerVehicle?>,
    private val incidentRetrySeed: MutableState<PassengerIncident?>,
    private val searchOpen: MutableState<Boolean>,
) : (WorkspaceResult) -> Unit {
    // invoke is not suspend, so it runs synchronously on the caller's thread. UI event code can
    // call it directly without launching a coroutine.
    override fun invoke(result: WorkspaceResult) {
        // Arguments are passed by name, so the many holders of the same type cannot be swapped by
        // position. These include the MutableState<Boolean> flags and the MutableLongState ids. A
        // field added to the constructor must also be added here. Any exception from
        // openWorkspaceResult reaches the caller unchanged.
        openWorkspaceResult(
            marketplace = marketplace,
            message = message,
            error = error,
            screen = screen,
            quoteBusy = quoteBusy,
            quoteHasUnsaved = quoteHasUnsaved,
            quoteExitAction = quoteExitAction,
            busy = busy,
            databaseReadyCompanyId = databaseReadyCompanyId,
            companyId = companyId,
            opsData = opsData,
            documents = documents,
            invoices = invoices,
            fiscalTest = fiscalTest,
            company = company,
            helpOpen = helpOpen,
            pendingDecaServiceId = pendingDecaServiceId,
            pendingCanariasService = pendingCanariasService,
            serviceSeed = serviceSeed,
            draft = draft,
            revision = revision,
            focusedInvoiceId = focusedInvoiceId,
            focusedDocumentId = focusedDocumentId,
            dispatchSeedDay = dispatchSeedDay,
            clientSeed = clientSeed,
            vehicleSeed = vehicleSeed,
            incidentRetrySeed = incidentRetrySeed,
            searchOpen = searchOpen,
            result = result,
        )
    }
}
