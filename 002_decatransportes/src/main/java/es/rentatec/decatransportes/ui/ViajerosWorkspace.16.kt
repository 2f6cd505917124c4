/*
 * Holds the action handlers of the passenger workspace. Each one takes the Compose state holders
 * it reads or writes, plus the API client and token where it needs them. Checks that can run at
 * once happen on the calling thread and report through showMessage. Network work is started with
 * scope.launch, so the handler returns before the work finishes, and results come back only
 * through the shared state holders. Favourite vehicles and contractors are written to
 * FavoritesStore under ProductModule.VIAJEROS and the company id, then read back into state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.FavoritesStore
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Sends a sheet request down one of five paths, chosen by the pending service: confirm a whole
 * circuit, submit a first sheet for a linked service, resubmit a sheet for a linked service that
 * already has one, refuse with a message, or create a standalone sheet. Each early return stops
 * the later paths, so a request that has a linked service never reaches the standalone branch.
 */
private fun createDocumentFromRequest(
    scope: CoroutineScope,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    company: CompanyAccess,
    busy: MutableState<*>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<*>,
    currentQuoteIdentity: State<*>,
    drivers: MutableState<*>,
    lastSavedData: MutableState<*>,
    circuitDocumentJournal: CircuitDocumentJournal,
    api: DecaApiClient,
    saveMutex: Mutex,
    snapshotConflict: MutableState<*>,
    showSnapshotConflictDialog: MutableState<*>,
    token: String,
    saveState: MutableState<*>,
    lastSavedTime: MutableState<*>,
    databaseSaveWarningShown: MutableState<*>,
    reservationView: MutableState<*>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<*>,
    reloadKey: MutableIntState,
    documentOperationNeedsReview: MutableState<*>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    req: CreateDocumentRequest
) {
    // The pending Canarias service wins when it matches the pending id; otherwise look it up in the loaded services.
    val linkedService = if (pendingDecaServiceId.longValue > 0L) {
        // A pendingDecaServiceId of zero or below means no linked service, so linkedService stays
        // null and the standalone path is used.
        pendingCanariasService.value?.takeIf { it.id == pendingDecaServiceId.longValue }
            ?: opsData.value.services.firstOrNull { it.id == pendingDecaServiceId.longValue }
    } else {
        null
    }
    // An id that is set but found in neither source stops here with an error. Otherwise the
    // request would fall through and create a standalone sheet that is not linked to the service.
    if (pendingDecaServiceId.longValue > 0L && linkedService == null) {
        showMessage(
            message,
            error,
            "No se encontró la ficha vinculada. Recarga Servicios antes de crear la hoja.",
            isError = true
        )
        return
    }
    // A service in a trip group with no document yet, and a request without Canarias data, is
    // handled as a circuit confirmation instead of a single sheet.
    if (linkedService != null && linkedService.tripGroupId > 0L && linkedService.decaDocumentId <= 0L && req.canarias == null) {
        confirmCircuitServices(
            company,
            scope,
            busy,
            databaseReadyCompanyId,
            companyId,
            opsData,
            message,
            error,
            currentQuoteIdentity,
            drivers,
            lastSavedData,
            circuitDocumentJournal,
            api,
            saveMutex,
            snapshotConflict,
            showSnapshotConflictDialog,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            documents,
            reloadKey,
            documentOperationNeedsReview,
            opsData.value.services.filter {
                // The linked service is left out of the filter and then appended, so it appears
                // once and last. Example: group 7 holds ids 3, 5 and 9, and the linked id is 5, so
                // the list passed is [3, 9, 5].
                it.tripGroupId == linkedService.tripGroupId && it.id != linkedService.id
            } + linkedService,
            opsData.value
        )
        return
    }
    // First sheet for a linked service. The server must support the revision stage, and the
    // service must be PLANNED or CONFIRMED. For instance, an IN_PROGRESS service is refused here.
    if (linkedService != null && linkedService.decaDocumentId <= 0L) {
        if (!opsData.value.pcRevisionStageSupported ||
            linkedService.status !in setOf(
                PassengerServiceStatus.PLANNED,
                PassengerServiceStatus.CONFIRMED
            )
        ) {
            showMessage(
                message,
                error,
                "Actualiza el servidor y deja el servicio planificado antes de generar su hoja.",
                isError = true
            )
            return
        }
        // revision is null because no document exists yet to compare against.
        if (!serviceFormMatchesRequest(linkedService, req, revision = null)) {
            showMessage(
                message,
                error,
                "Los datos de la hoja no coinciden con el servicio. Edita primero la ficha en Servicios; no se ha creado otra hoja.",
                isError = true
            )
            return
        }
        // The coroutine runs after this function has returned. busy, the message and the
        // navigation state are handed to the submit call, and the shown code reports its outcome
        // only through those holders.
        scope.launch {
            submitLinkedServiceSheet(
                req, company, linkedService, saveMutex, busy, api, token, snapshotConflict, companyId,
                showSnapshotConflictDialog, lastSavedData, opsData, saveState, lastSavedTime,
                databaseSaveWarningShown, reservationView, reservationRetryKey, databaseReadyCompanyId,
                pendingCanariasService, documents, pendingDecaServiceId, draft, revision, screen,
                message, error, reloadKey
            )
        }
        return
    }
    if (linkedService != null && linkedService.decaDocumentId > 0L) {
        // For a service that already has a document, the form is compared against the revision
        // currently in state, not against a null revision as on the first-sheet path.
        if (!serviceFormMatchesRequest(linkedService, req, revision.value)) {
            showMessage(
                message,
                error,
                "Los datos de la hoja no coinciden con el servicio. Edita primero la ficha en Servicios; no se ha creado otra hoja.",
                isError = true
            )
            return
        }
        // Resubmission needs the revision stage. A service in a circuit (tripGroupId above 0) also
        // needs the circuit-leg stage, and the service must not be IN_PROGRESS or COMPLETED.
        // Example: tripGroupId 4 with pcCircuitLegStageSupported false fails this test and gets
        // the message below.
        if (opsData.value.pcRevisionStageSupported &&
            (linkedService.tripGroupId <= 0L || opsData.value.pcCircuitLegStageSupported) &&
            linkedService.status !in setOf(
                PassengerServiceStatus.IN_PROGRESS,
                PassengerServiceStatus.COMPLETED
            )
        ) {
            scope.launch {
                resubmitLinkedServiceSheet(
                    company, busy, req, api, token, linkedService, snapshotConflict, companyId,
                    showSnapshotConflictDialog, lastSavedData, opsData, saveMutex, saveState, lastSavedTime,
                    databaseSaveWarningShown, reservationView, reservationRetryKey, databaseReadyCompanyId,
                    documents, pendingDecaServiceId, pendingCanariasService, draft, revision, screen,
                    message, error, reloadKey
                )
            }
            return
        }
        showMessage(
            message,
            error,
            "Este servicio necesita una gestión específica o una actualización del servidor. No se ha creado otra hoja.",
            isError = true
        )
        return
    }
    // Sin servicio vinculado: se crea una hoja suelta.
    scope.launch {
        // Reached only when pendingDecaServiceId is zero or below, because an id above zero either
        // found a service and returned in a branch above, or found none and returned at the first
        // check.
        createStandaloneDocument(
            busy, company, snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData,
            saveMutex, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
            reservationRetryKey, databaseReadyCompanyId, req, documents, documentOperationNeedsReview,
            draft, revision, screen, message, error, pendingDecaServiceId, pendingCanariasService
        )
    }
}

/**
 * Launches driverInviteSubmit for a new driver from the raw form fields. The scope is passed on as
 * well, which lets the submit call start further coroutines of its own.
 */
private fun inviteDriver(
    scope: CoroutineScope,
    busy: MutableState<*>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    driverInvite: MutableState<*>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    snapshotConflict: MutableState<*>,
    showSnapshotConflictDialog: MutableState<*>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<*>,
    lastSavedData: MutableState<*>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    saveState: MutableState<*>,
    lastSavedTime: MutableState<*>,
    databaseSaveWarningShown: MutableState<*>,
    reservationView: MutableState<*>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
    formName: String,
    formDni: String,
    formEmail: String
) {
    scope.launch {
        driverInviteSubmit(
            busy, api, token, company, formName, formDni, formEmail, driverInvite, message, error, scope,
            snapshotConflict, showSnapshotConflictDialog, databaseReadyCompanyId, companyId, lastSavedData,
            opsData, saveMutex, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
            reservationRetryKey, reloadKey
        )
    }
}

/**
 * Same as inviteDriver but for an existing DriverAccess, so driverAccessInviteSubmit receives the
 * driver along with the form fields.
 */
private fun inviteDriverAccess(
    scope: CoroutineScope,
    busy: MutableState<*>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    driverInvite: MutableState<*>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    snapshotConflict: MutableState<*>,
    showSnapshotConflictDialog: MutableState<*>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<*>,
    lastSavedData: MutableState<*>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    saveState: MutableState<*>,
    lastSavedTime: MutableState<*>,
    databaseSaveWarningShown: MutableState<*>,
    reservationView: MutableState<*>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
    driver: DriverAccess,
    formName: String,
    formDni: String,
    formEmail: String
) {
    scope.launch {
        driverAccessInviteSubmit(
            formEmail, driver, busy, api, token, company, formName, formDni, driverInvite, message, error, scope,
            snapshotConflict, showSnapshotConflictDialog, databaseReadyCompanyId, companyId, lastSavedData,
            opsData, saveMutex, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
            reservationRetryKey, reloadKey
        )
    }
}

/**
 * Launches driverAccessSubmit for an existing driver. It takes no form fields and no driverInvite
 * state, so it works from the DriverAccess alone.
 */
private fun submitDriverAccess(
    scope: CoroutineScope,
    busy: MutableState<*>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    snapshotConflict: MutableState<*>,
    showSnapshotConflictDialog: MutableState<*>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<*>,
    lastSavedData: MutableState<*>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    saveState: MutableState<*>,
    lastSavedTime: MutableState<*>,
    databaseSaveWarningShown: MutableState<*>,
    reservationView: MutableState<*>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
    driver: DriverAccess
) {
    scope.launch {
        driverAccessSubmit(
            busy, api, token, company, driver, message, error, scope, snapshotConflict,
            showSnapshotConflictDialog, databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex,
            saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, reloadKey
        )
    }
}

/**
 * Needs far fewer holders than the other driver actions: driverAccessCheck receives only busy, the
 * API, the company, the driver, the invite state and the message pair.
 */
private fun reviewDriverAccess(
    scope: CoroutineScope,
    busy: MutableState<*>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    driverInvite: MutableState<*>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    driver: DriverAccess
) {
    scope.launch { driverAccessCheck(busy, api, token, company, driver, driverInvite, message, error) }
}

/**
 * Stores the vehicle and then reloads the whole list from FavoritesStore rather than appending
 * locally, so the state shows whatever the store now holds.
 */
private fun saveFavoriteVehicle(
    company: CompanyAccess,
    savedVehicles: MutableState<List<SavedVehicle>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    name: String,
    plate: String
) {
    FavoritesStore.saveVehicle(ProductModule.VIAJEROS, company.companyId, SavedVehicle(name, plate))
    setSavedVehicles(savedVehicles, FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId))
    showMessage(message, error, "Vehículo guardado para esta empresa.")
}

private fun deleteFavoriteVehicle(
    company: CompanyAccess,
    savedVehicles: MutableState<List<SavedVehicle>>,
    vehicle: SavedVehicle
) {
    // Deletion is keyed by plate only, so any stored vehicle with that plate is targeted whatever
    // its name.
    FavoritesStore.deleteVehicle(ProductModule.VIAJEROS, company.companyId, vehicle.plate)
    setSavedVehicles(savedVehicles, FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId))
}

private fun saveFavoriteContractor(
    company: CompanyAccess,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    name: String,
    taxId: String
) {
    FavoritesStore.saveContractor(ProductModule.VIAJEROS, company.companyId, SavedContractor(name, taxId))
    setSavedContractors(savedContractors, FavoritesStore.contractors(ProductModule.VIAJEROS, company.companyId))
    showMessage(message, error, "Contratante guardado para esta empresa.")
}

private fun deleteFavoriteContractor(
    company: CompanyAccess,
    savedContractors: MutableState<List<SavedContractor>>,
    contractor: SavedContractor
) {
    // Unlike vehicles, contractors are deleted by passing the whole SavedContractor rather than a
    // single key.
    FavoritesStore.deleteContractor(ProductModule.VIAJEROS, company.companyId, contractor)
    setSavedContractors(savedContractors, FavoritesStore.contractors(ProductModule.VIAJEROS, company.companyId))
}

private fun openDocument(
    scope: CoroutineScope,
    busy: MutableState<*>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    document: DecaDocument
) {
    // Runs loadDocument in a coroutine, so the document is not loaded when this function returns.
    scope.launch { loadDocument(busy, document, message, error) }
}

/**
 * Starts a new sheet prefilled from an existing one by copying it into the draft.
 */
private fun repeatDocument(
    message: MutableState<String>,
    error: MutableState<Boolean>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    source: DecaDocument
) {
    // Refused when the source's Canarias data cannot be checked, so no unchecked copy reaches the
    // new-sheet screen.
    if (!source.canariasKnown) {
        showMessage(
            message,
            error,
            "No se pueden comprobar los datos de Canarias de esta hoja. Actualiza el servidor antes de repetirla.",
            isError = true
        )
        return
    }
    setDraft(draft, source)
    // revision is cleared so the copy carries no link to an earlier revision.
    // createDocumentFromRequest reads revision.value when the linked service already has a
    // document.
    setRevision(revision, null)
    // The screen switches last, after draft and revision are set.
    setScreen(screen, "new")
}
