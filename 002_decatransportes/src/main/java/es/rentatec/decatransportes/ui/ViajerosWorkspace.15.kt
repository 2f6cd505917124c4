/*
 * These helpers react to workspace UI events by updating Compose state holders and keeping two
 * stores in step: the operations data in PassengerOpsStore and the per-company favorites in
 * FavoritesStore. Vehicle and client handlers first rewrite opsData through the store, then add or
 * remove the matching favorite, then reload the favorites list, so the state shows what the store
 * holds. Navigation helpers set a seed service before they switch the screen to "services".
 * Incident retry and server-side delete run in coroutines on the given scope, while purely local
 * changes run at once. User feedback goes through showMessage with the shared message and error
 * states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.PendingVerifactuOperation
import es.rentatec.decatransportes.api.VerifactuAcknowledgement
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoicePaymentSummary
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerDriverProfile
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerInvoiceStatus
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.util.AllowanceReportCosts
import es.rentatec.decatransportes.util.FavoritesStore
import es.rentatec.decatransportes.util.PassengerOpsStore
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Callbacks that apply invoice payments, save or delete vehicles and
// clients, create services, handle incidents and export the CSV report.
private fun applyPaymentSummary(
    invoices: MutableState<List<PassengerInvoice>>,
    selected: PassengerInvoice,
    summary: InvoicePaymentSummary
) {
    // Only invoices whose id equals the selected one are replaced, and every match is replaced if
    // ids repeat. A new list is assigned rather than changed in place, so observers of the state
    // see the update. Only the exact state "paid" gives PAID; any other value, unknown ones
    // included, gives ISSUED.
    invoices.value = invoices.value.map { invoice ->
        if (invoice.id == selected.id) {
            invoice.copy(
                paymentSummary = summary,
                state = if (summary.paymentState == "paid") PassengerInvoiceStatus.PAID else PassengerInvoiceStatus.ISSUED
            )
        } else {
            invoice
        }
    }
}

/**
 * The capability is read from its state at call time and passed through unchanged, so the call
 * uses whatever value is current when it runs.
 */
private fun verifactuSend(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    verifactuCapability: MutableState<VerifactuCapability>,
    operation: PendingVerifactuOperation
): VerifactuAcknowledgement =
    api.verifactuOperation(token, company.companyId, operation, verifactuCapability.value)

private fun onServiceCreated(
    serviceSeed: MutableState<PassengerService?>,
    screen: MutableState<String>,
    service: PassengerService
) {
    // The seed is stored before the screen switch, so it is already in place when the services
    // screen is selected.
    serviceSeed.value = service
    screen.value = "services"
}

private fun onVehicleWorkshopSaved(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    savedVehicles: MutableState<List<SavedVehicle>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    vehicle: PassengerVehicle
) {
    // The same three-step sequence as onVehicleSaved: store upsert, favorite keyed by internal
    // name and plate, then a reload of the favorites. Only the message differs, and it asks the
    // user to confirm the save in the top bar.
    opsData.value = PassengerOpsStore.upsertVehicle(company.companyId, opsData.value, vehicle)
    FavoritesStore.saveVehicle(
        ProductModule.VIAJEROS,
        company.companyId,
        SavedVehicle(vehicle.internalName, vehicle.plate)
    )
    savedVehicles.value = FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId)
    showMessage(
        message,
        error,
        "Ficha de taller actualizada. Comprueba el estado del guardado en la barra superior."
    )
}

private fun onServiceSelected(
    serviceSeed: MutableState<PassengerService?>,
    fiscalTest: Boolean,
    marketplace: VehicleMarketplaceState,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    screen: MutableState<String>,
    quoteBusy: MutableState<Boolean>,
    quoteHasUnsaved: MutableState<Boolean>,
    quoteExitAction: MutableState<(() -> Unit)?>,
    busy: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<LocalQuoteDraft?>,
    revision: MutableState<Int>,
    focusedInvoiceId: MutableLongState,
    focusedDocumentId: MutableLongState,
    dispatchSeedDay: MutableState<String?>,
    service: PassengerService
) {
    // The seed is set first and then passed on to selectWorkspace together with the other state,
    // so the workspace switch to "services" runs with the new seed already present.
    serviceSeed.value = service
    selectWorkspace(
        fiscalTest,
        marketplace,
        company,
        message,
        error,
        screen,
        quoteBusy,
        quoteHasUnsaved,
        quoteExitAction,
        busy,
        helpOpen,
        pendingDecaServiceId,
        pendingCanariasService,
        serviceSeed,
        draft,
        revision,
        focusedInvoiceId,
        focusedDocumentId,
        dispatchSeedDay,
        "services"
    )
}

/**
 * Writes the value directly and does no other work.
 */
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun onVehicleSaved(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    savedVehicles: MutableState<List<SavedVehicle>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    vehicle: PassengerVehicle
) {
    opsData.value = PassengerOpsStore.upsertVehicle(company.companyId, opsData.value, vehicle)
    FavoritesStore.saveVehicle(
        ProductModule.VIAJEROS,
        company.companyId,
        SavedVehicle(vehicle.internalName, vehicle.plate)
    )
    savedVehicles.value = FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId)
    // The message is shown after both stores have been written and the favorites reloaded.
    showMessage(message, error, "Autocar guardado en la flota.")
}

private fun onVehicleDeleted(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    savedVehicles: MutableState<List<SavedVehicle>>,
    id: Long
) {
    // The vehicle is looked up before deletion because its plate is needed to remove the favorite
    // afterwards. If the id is unknown, the store delete still runs, no favorite is touched, and
    // the list is reloaded anyway.
    val vehicle = opsData.value.vehicles.firstOrNull { it.id == id }
    opsData.value = PassengerOpsStore.deleteVehicle(company.companyId, opsData.value, id)
    vehicle?.let {
        FavoritesStore.deleteVehicle(ProductModule.VIAJEROS, company.companyId, it.plate)
    }
    savedVehicles.value = FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId)
}

private fun onClientDeleted(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    savedContractors: MutableState<List<SavedContractor>>,
    id: Long
) {
    // The client is captured before deletion. The favorite to remove is rebuilt from its name, tax
    // id and address, so it must match those three values as saved. An unknown id skips the
    // favorite removal but still reloads the list.
    val client = opsData.value.clients.firstOrNull { it.id == id }
    opsData.value = PassengerOpsStore.deleteClient(company.companyId, opsData.value, id)
    client?.let {
        FavoritesStore.deleteContractor(
            ProductModule.VIAJEROS,
            company.companyId,
            SavedContractor(it.name, it.taxId, it.address)
        )
    }
    savedContractors.value = FavoritesStore.contractors(ProductModule.VIAJEROS, company.companyId)
}

private fun onClientServiceCreated(
    serviceSeed: MutableState<PassengerService?>,
    screen: MutableState<String>,
    client: PassengerClient
) {
    // Builds an unsaved service with id 0, prefilled from the client's contact and default route.
    // The order number is only the prefix "SV-", the current year and a trailing hyphen, with no
    // sequence number. The date is today's date in LocalDate's ISO yyyy-MM-dd form.
    serviceSeed.value = PassengerService(
        id = 0L,
        orderNumber = "SV-${LocalDate.now().year}-",
        serviceDate = LocalDate.now().toString(),
        clientId = client.id,
        operatedByName = client.name,
        operatedByTaxId = client.taxId,
        contactName = client.contactName,
        contactPhone = client.phone,
        origin = client.defaultOrigin,
        destination = client.defaultDestination
    )
    screen.value = "services"
}

/**
 * A no-op handler for callers that need a client callback but take no action.
 */
private fun ignoreClient(client: PassengerClient) = Unit

private fun onClientBillingSelected(
    clientBillingTarget: MutableState<PassengerClient?>,
    client: PassengerClient
) {
    clientBillingTarget.value = client
}

private fun onDriverProfileSaved(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    profile: PassengerDriverProfile
) {
    // Only the local store is updated here, and the message asks the user to check the sync
    // indicator to confirm the server save.
    opsData.value = PassengerOpsStore.upsertDriverProfile(company.companyId, opsData.value, profile)
    showMessage(
        message,
        error,
        "Ficha modificada. Comprueba el indicador de sincronizaci\u00f3n para confirmar el guardado en servidor."
    )
}

/**
 * Sets the screen to whatever key it is given; the value is not checked.
 */
private fun onScreenChanged(screen: MutableState<String>, value: String) {
    screen.value = value
}

private fun onIncidentRetry(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    drivers: MutableState<List<PassengerDriverProfile>>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    incidentRetrySeed: MutableState<PassengerService?>,
    incident: PassengerIncident
) {
    // The retry runs asynchronously on the caller's scope, so this returns at once.
    // retryIncidentSync gets the busy, data and message states to report its own progress.
    scope.launch {
        retryIncidentSync(
            incident,
            busy,
            opsData,
            drivers,
            api,
            token,
            company,
            message,
            error,
            incidentRetrySeed
        )
    }
}

private fun onIncidentDeleted(
    company: CompanyAccess,
    scope: CoroutineScope,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    id: Long
) {
    // There are three cases. An unknown id shows an error message. A serverId of zero or less is
    // treated as local only and is removed from the store at once, with no network call. Any other
    // incident is deleted through the server in a coroutine, which gets opsData to update after
    // the call.
    val incident = opsData.value.incidents.firstOrNull { it.id == id }
    if (incident == null) {
        showMessage(message, error, "No se encontr\u00f3 la incidencia.", true)
    } else if (incident.serverId <= 0) {
        opsData.value = PassengerOpsStore.deleteIncident(company.companyId, opsData.value, id)
    } else {
        scope.launch {
            deleteIncidentOnServer(
                busy,
                api,
                token,
                company,
                incident,
                id,
                opsData,
                message,
                error
            )
        }
    }
}

private fun onExportCsv(
    columnScope: ColumnScope,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    month: YearMonth,
    allowanceCosts: AllowanceReportCosts
) {
    // Any exception from the export is caught and shown as an error message. A generic text is
    // used when the exception has no message. The month in the success text uses YearMonth's
    // yyyy-MM form.
    columnScope.runCatching {
        PassengerOpsStore.exportServicesCsv(opsData.value, month, allowanceCosts)
    }.onSuccess {
        showMessage(message, error, "Informe CSV de $month exportado a Descargas.")
    }.onFailure { exception ->
        showMessage(
            message,
            error,
            exception.message ?: "No se pudo exportar el informe.",
            true
        )
    }
}
