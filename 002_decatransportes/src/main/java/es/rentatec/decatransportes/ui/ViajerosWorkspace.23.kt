/*
 * Opens a search result in its workspace, but only after a chain of guards passes: no marketplace
 * operation running, no busy or unsaved quote, no load in progress, and the record still present
 * in the loaded lists. Each failed guard shows a message and returns with nothing changed. An
 * unsaved quote defers the whole call instead. Once the guards pass, selectWorkspace switches to
 * the entity's screen, the matching record or id is seeded into its editor state, and the search
 * is closed. All shared UI state arrives as Compose state holders and is read through accessor
 * helpers.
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
import es.rentatec.decatransportes.util.WorkspaceEntity
import es.rentatec.decatransportes.util.WorkspaceResult
import java.time.LocalDate

// Opens a result picked from the search: checks that the record still exists in the loaded data,
// then selects its workspace and seeds the matching editor state.
private fun openWorkspaceResult(
    marketplace: VehicleMarketplaceState,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    screenState: MutableState<String>,
    quoteBusyState: MutableState<Boolean>,
    quoteHasUnsavedState: MutableState<Boolean>,
    quoteExitActionState: MutableState<() -> Unit>,
    busyState: MutableState<Boolean>,
    databaseReadyCompanyIdState: MutableLongState,
    companyIdState: MutableState<Long>,
    opsDataState: MutableState<PassengerOpsData>,
    documentsState: MutableState<List<DecaDocument>>,
    invoicesState: MutableState<List<PassengerInvoice>>,
    fiscalTest: Boolean,
    company: CompanyAccess,
    helpOpenState: MutableState<Boolean>,
    pendingDecaServiceIdState: MutableLongState,
    pendingCanariasServiceState: MutableState<PassengerService>,
    serviceSeedState: MutableState<PassengerService>,
    draftState: MutableState<DecaDocument>,
    revisionState: MutableState<DecaDocument>,
    focusedInvoiceIdState: MutableLongState,
    focusedDocumentIdState: MutableLongState,
    dispatchSeedDayState: MutableState<LocalDate>,
    clientSeedState: MutableState<PassengerClient>,
    vehicleSeedState: MutableState<PassengerVehicle>,
    incidentRetrySeedState: MutableState<PassengerIncident>,
    searchOpenState: MutableState<Boolean>,
    result: WorkspaceResult,
) {
    // The marketplace check runs before the screen-specific checks, so it blocks opening from any
    // screen.
    if (marketplace.busy) {
        showMessage(messageState, errorState, "Espera a que termine la operación de Compra/venta.")
        return
    }
    if (screenOf(screenState) == "independent_quotes" && quoteBusyOf(quoteBusyState)) {
        showMessage(messageState, errorState, "Espera a que termine la operación del presupuesto.")
        return
    }
    // The deferred action clears the unsaved flag before re-entering, so the repeated call does
    // not land in this branch again. The repeated call also re-runs every guard against the state
    // at that later moment.
    if (screenOf(screenState) == "independent_quotes" && quoteHasUnsavedOf(quoteHasUnsavedState)) {
        // Defer opening until the user leaves the quote with unsaved changes.
        setQuoteExitAction(quoteExitActionState) {
            quoteHasUnsavedState.value = false
            openWorkspaceResult(
                marketplace, messageState, errorState, screenState, quoteBusyState, quoteHasUnsavedState,
                quoteExitActionState, busyState, databaseReadyCompanyIdState, companyIdState, opsDataState,
                documentsState, invoicesState, fiscalTest, company, helpOpenState, pendingDecaServiceIdState,
                pendingCanariasServiceState, serviceSeedState, draftState, revisionState, focusedInvoiceIdState,
                focusedDocumentIdState, dispatchSeedDayState, clientSeedState, vehicleSeedState,
                incidentRetrySeedState, searchOpenState, result,
            )
        }
        // No message is shown here, and the search stays open until the deferred action runs.
        return
    }
    // The existence check below reads the loaded lists. It only proceeds when nothing is busy and
    // the ready company id equals the current company id.
    if (busyOf(busyState) || databaseReadyCompanyIdOf(databaseReadyCompanyIdState) != companyIdOf(companyIdState)) {
        showMessage(messageState, errorState, "Espera a que termine la carga o la operación actual.")
        return
    }
    // The when is exhaustive over WorkspaceEntity, so a new entity value must get a branch here
    // and in the seeding block. For example, a SERVICE result with id 42 yields false if no loaded
    // service has id 42.
    val available = when (result.entity) {
        WorkspaceEntity.SERVICE -> opsDataOf(opsDataState).services.any { it.id == result.id }
        WorkspaceEntity.CLIENT -> opsDataOf(opsDataState).clients.any { it.id == result.id }
        WorkspaceEntity.VEHICLE -> opsDataOf(opsDataState).vehicles.any { it.id == result.id }
        WorkspaceEntity.DOCUMENT -> documentsOf(documentsState).any { it.id == result.id }
        WorkspaceEntity.INVOICE -> invoicesOf(invoicesState).any { it.id == result.id }
        WorkspaceEntity.INCIDENT -> opsDataOf(opsDataState).incidents.any { it.id == result.id }
    }
    if (!available) {
        showMessage(messageState, errorState, "Este registro ya no está en los datos cargados. Actualiza la búsqueda.")
        return
    }
    // The target screen comes from result.entity.screen. The same quote and busy states checked
    // above are passed on.
    selectWorkspace(
        fiscalTest, marketplace, company, messageState, errorState, screenState,
        quoteBusyState, quoteHasUnsavedState, quoteExitActionState, busyState,
        helpOpenState, pendingDecaServiceIdState, pendingCanariasServiceState, serviceSeedState, draftState,
        revisionState, focusedInvoiceIdState, focusedDocumentIdState, dispatchSeedDayState, result.entity.screen,
    )
    // Each first call depends on the availability check above having found this id in the same
    // list, since first throws when nothing matches. Documents and invoices are focused by id,
    // while the other entities seed their full record.
    when (result.entity) {
        WorkspaceEntity.SERVICE -> setServiceSeed(serviceSeedState, opsDataOf(opsDataState).services.first { it.id == result.id })
        WorkspaceEntity.CLIENT -> setClientSeed(clientSeedState, opsDataOf(opsDataState).clients.first { it.id == result.id })
        WorkspaceEntity.VEHICLE -> setVehicleSeed(vehicleSeedState, opsDataOf(opsDataState).vehicles.first { it.id == result.id })
        WorkspaceEntity.DOCUMENT -> setFocusedDocumentId(focusedDocumentIdState, result.id)
        WorkspaceEntity.INVOICE -> setFocusedInvoiceId(focusedInvoiceIdState, result.id)
        WorkspaceEntity.INCIDENT -> setIncidentRetrySeed(incidentRetrySeedState, opsDataOf(opsDataState).incidents.first { it.id == result.id })
    }
    // The search closes only on this successful path; every early return leaves it open.
    setSearchOpen(searchOpenState, false)
}
