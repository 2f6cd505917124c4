/*
 * Wraps the workspace's many UI state holders into one object usable as a plain (WorkspaceResult)
 * -> Unit callback. Each invoke passes the marketplace state, message and error flags, navigation
 * and focus holders, seed values and the incoming result to openWorkspaceResult, which does the
 * work. The holders are shared by reference, so its writes reach the screen that owns them.
 */
package es.rentatec.decatransportes.ui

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

import kotlin.Unit

/**
 * fiscalTest and company are captured once as plain values, so a handler built before the company
 * or fiscal mode changes keeps the old ones. The state holders, by contrast, are read live on
 * every call.
 */
internal class WorkspaceResultHandler(
    private val marketplace: VehicleMarketplaceState,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val quoteBusy: MutableState<Boolean>,
    private val quoteHasUnsaved: MutableState<Boolean>,
    private val quoteExitAction: MutableState<() -> Unit>,
    private val busy: MutableState<Boolean>,
    private val databaseReadyCompanyId: androidx.compose.runtime.MutableLongState,
    private val companyId: MutableState<Long>,
    private val opsData: MutableState<PassengerOpsData>,
    private val documents: MutableState<List<DecaDocument>>,
    private val invoices: MutableState<List<PassengerInvoice>>,
    private val fiscalTest: Boolean,
    private val company: CompanyAccess,
    private val helpOpen: MutableState<Boolean>,
    private val pendingDecaServiceId: androidx.compose.runtime.MutableLongState,
    private val pendingCanariasService: MutableState<PassengerService?>,
    private val serviceSeed: MutableState<PassengerService?>,
    private val draft: MutableState<DecaDocument?>,
    private val revision: MutableState<DecaDocument?>,
    private val focusedInvoiceId: androidx.compose.runtime.MutableLongState,
    private val focusedDocumentId: androidx.compose.runtime.MutableLongState,
    private val dispatchSeedDay: MutableState<LocalDate?>,
    private val clientSeed: MutableState<PassengerClient?>,
    private val vehicleSeed: MutableState<PassengerVehicle?>,
    private val incidentRetrySeed: MutableState<PassengerIncident?>,
    private val searchOpen: MutableState<Boolean>
) : (WorkspaceResult) -> Unit {
    // It is not suspend, so it can be called directly from non-coroutine code. Every result is
    // passed straight through, with no filtering here.
    override fun invoke(result: WorkspaceResult) {
        // Many arguments share a type, such as MutableState<Boolean> and MutableLongState. An
        // order that does not match openWorkspaceResult's parameters would compile yet route
        // values to the wrong holders. result goes last.
        openWorkspaceResult(marketplace, message, error, screen, quoteBusy, quoteHasUnsaved, quoteExitAction, busy, databaseReadyCompanyId, companyId, opsData, documents, invoices, fiscalTest, company, helpOpen, pendingDecaServiceId, pendingCanariasService, serviceSeed, draft, revision, focusedInvoiceId, focusedDocumentId, dispatchSeedDay, clientSeed, vehicleSeed, incidentRetrySeed, searchOpen, result)
    }
}
