/*
 * Bundles the Compose state holders and fixed settings that openWorkspaceResult needs into one
 * callable object, so a WorkspaceResult can be handled by passing only that result. Each call
 * forwards every captured reference unchanged, in declaration order, with the result last. The
 * MutableState and MutableLongState holders are the caller's own references, so anything
 * openWorkspaceResult writes through them shows up in the state the caller reads. Only fiscalTest
 * and company are plain values, fixed when the object is built.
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
 * Implementing Function1<WorkspaceResult, Unit> lets an instance be passed wherever a
 * (WorkspaceResult) -> Unit callback is expected. The fields never change after construction, so
 * if a holder is replaced, a new instance must be built for the change to be seen.
 */
internal class OpenWorkspaceResultHandler(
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
    private val documents: MutableState<List<DecaDocument>>,
    private val invoices: MutableState<List<PassengerInvoice>>,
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
    private val searchOpen: MutableState<Boolean>
) : Function1<WorkspaceResult, Unit> {
    // Argument order must match openWorkspaceResult's parameter list exactly. Many neighbours
    // share a type, such as the several MutableState<Boolean> holders, so swapping two of them
    // would still compile.
    override fun invoke(result: WorkspaceResult) = openWorkspaceResult(
        marketplace,
        message,
        error,
        screen,
        quoteBusy,
        quoteHasUnsaved,
        quoteExitAction,
        busy,
        databaseReadyCompanyId,
        companyId,
        opsData,
        documents,
        invoices,
        fiscalTest,
        company,
        helpOpen,
        pendingDecaServiceId,
        pendingCanariasService,
        serviceSeed,
        draft,
        revision,
        focusedInvoiceId,
        focusedDocumentId,
        dispatchSeedDay,
        clientSeed,
        vehicleSeed,
        incidentRetrySeed,
        searchOpen,
        result
    )
}
