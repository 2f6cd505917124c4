package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Exit checks run in priority order. A running quote operation blocks the exit outright. Unsaved
 * quote changes defer it. An open form (the "new" screen, a draft or a revision) asks formExit
 * when nothing is busy. Anything else exits at once.
 */
private fun requestWorkspaceExit(
    formExit: DecaFormExitController,
    onLogout: () -> Unit,
    screen: androidx.compose.runtime.MutableState<String>,
    quoteBusy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<Boolean>,
    quoteHasUnsaved: androidx.compose.runtime.MutableState<Boolean>,
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    marketplaceExitAction: androidx.compose.runtime.MutableState<() -> Unit>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    lastSavedData: androidx.compose.runtime.MutableState<PassengerAppData>,
    opsData: androidx.compose.runtime.MutableState<PassengerAppData>,
    databaseReadyCompanyId: androidx.compose.runtime.MutableLongState,
    companyId: androidx.compose.runtime.MutableState<Long>,
    snapshotConflict: androidx.compose.runtime.MutableState<ServiceSnapshotConflict?>,
    showSnapshotConflictDialog: androidx.compose.runtime.MutableState<Boolean>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: androidx.compose.runtime.MutableState<Boolean>,
    collaboratorTransferPaused: androidx.compose.runtime.MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: androidx.compose.runtime.MutableState<DecaSaveState>,
    lastSavedTime: androidx.compose.runtime.MutableState<String>,
    databaseSaveWarningShown: androidx.compose.runtime.MutableState<Boolean>,
    reservationView: androidx.compose.runtime.MutableState<PassengerReservationView>,
    reservationRetryKey: androidx.compose.runtime.MutableIntState,
    quoteExitAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    draft: androidx.compose.runtime.MutableState<DecaDocument?>,
    revision: androidx.compose.runtime.MutableState<DecaDocument?>,
) {
    // This is a local function so the same call can be handed to formExit and to quoteExitAction
    // as a reference. Each route then runs completeWorkspaceExit with the states passed to this
    // call.
    fun completeExit() {
        completeWorkspaceExit(
            marketplace = marketplace,
            scope = scope,
            message = message,
            error = error,
            marketplaceExitAction = marketplaceExitAction,
            busy = busy,
            lastSavedData = lastSavedData,
            opsData = opsData,
            databaseReadyCompanyId = databaseReadyCompanyId,
            companyId = companyId,
            snapshotConflict = snapshotConflict,
            showSnapshotConflictDialog = showSnapshotConflictDialog,
            saveMutex = saveMutex,
            quoteAcceptanceInFlight = quoteAcceptanceInFlight,
            collaboratorTransferPaused = collaboratorTransferPaused,
            api = api,
            token = token,
            saveState = saveState,
            lastSavedTime = lastSavedTime,
            databaseSaveWarningShown = databaseSaveWarningShown,
            reservationView = reservationView,
            reservationRetryKey = reservationRetryKey,
            onLogout = onLogout,
        )
    }
    when {
        screen.value == "independent_quotes" && quoteBusy.value -> showMessage(
            message = message,
            error = error,
            text = "Espera a que termine la operación del presupuesto.",
        )
        // The exit stays pending until the quote editor settles its unsaved changes.
        screen.value == "independent_quotes" && quoteHasUnsaved.value -> {
            // This only stores the action. Nothing exits here, and a later store replaces an
            // earlier pending one.
            quoteExitAction.value = ::completeExit
        }
        // When busy is true this branch is skipped, so an open form falls through to completeExit.
        !busy.value && (screen.value == "new" || draft.value != null || revision.value != null) ->
            formExit.request(DecaFormExitTarget.SESSION, ::completeExit)
        else -> completeExit()
    }
}

/**
 * Guards are checked in order: Compra/venta first, then the shared busy flag, then a pending
 * Canarias sheet. Selecting the company already active passes every guard without starting a
 * switch, so it does nothing.
 */
private fun onCompanyTargetSelected(
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    message: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<Boolean>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    companyId: androidx.compose.runtime.MutableState<Long>,
    pendingCanariasService: androidx.compose.runtime.MutableState<PassengerService?>,
    databaseReadyCompanyId: androidx.compose.runtime.MutableLongState,
    snapshotConflict: androidx.compose.runtime.MutableState<ServiceSnapshotConflict?>,
    showSnapshotConflictDialog: androidx.compose.runtime.MutableState<Boolean>,
    lastSavedData: androidx.compose.runtime.MutableState<PassengerAppData>,
    opsData: androidx.compose.runtime.MutableState<PassengerAppData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: androidx.compose.runtime.MutableState<Boolean>,
    collaboratorTransferPaused: androidx.compose.runtime.MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: androidx.compose.runtime.MutableState<DecaSaveState>,
    lastSavedTime: androidx.compose.runtime.MutableState<String>,
    databaseSaveWarningShown: androidx.compose.runtime.MutableState<Boolean>,
    reservationView: androidx.compose.runtime.MutableState<PassengerReservationView>,
    reservationRetryKey: androidx.compose.runtime.MutableIntState,
    pendingDecaServiceId: androidx.compose.runtime.MutableLongState,
    draft: androidx.compose.runtime.MutableState<DecaDocument?>,
    revision: androidx.compose.runtime.MutableState<DecaDocument?>,
    target: CompanyAccess,
) {
    if (marketplace.busy || marketplace.hasUnsaved) {
        showMessage(message, error, "Termina o descarta el anuncio en Compra/venta antes de cambiar de empresa.")
    } else if (busy.value) {
        showMessage(message, error, "Espera a que termine la operación antes de cambiar de empresa.")
    } else if (target.companyId != companyId.value && pendingCanariasService.value != null) {
        showMessage(
            message,
            error,
            "Termina la hoja o cierra el formulario y guarda la ficha antes de cambiar de empresa.",
            true,
        )
    } else if (target.companyId != companyId.value) {
        // The switch runs in scope and this function returns before it finishes. Repeat clicks are
        // only held back by the busy check above, once companySwitchJob sets that flag.
        scope.launch {
            companySwitchJob(
                busy,
                databaseReadyCompanyId,
                companyId,
                snapshotConflict,
                showSnapshotConflictDialog,
                lastSavedData,
                opsData,
                saveMutex,
                quoteAcceptanceInFlight,
                collaboratorTransferPaused,
                api,
                token,
                saveState,
                lastSavedTime,
                databaseSaveWarningShown,
                reservationView,
                reservationRetryKey,
                target,
                pendingDecaServiceId,
                pendingCanariasService,
                draft,
                revision,
                message,
                error,
            )
        }
    }
}

@Composable
private fun collapseSidebarButton(collapsedSidebar: androidx.compose.runtime.MutableState<Boolean>) {
    IconButton(
        onClick = { collapsedSidebar.value = !collapsedSidebar.value },
        modifier = Modifier
            .size(44.dp)
            .semantics { contentDescription = "Plegar o ampliar menú · Ctrl+B" },
    ) {
        // The icon has no description of its own because the button's semantics supply it. This
        // avoids the label being read twice.
        Icon(Icons.Default.Menu, null)
    }
}

@Composable
private fun helpButton(
    busy: androidx.compose.runtime.MutableState<Boolean>,
    helpOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    IconButton(
        onClick = { if (!busy.value) helpOpen.value = true },
        modifier = Modifier
            .size(44.dp)
            .semantics { contentDescription = "Ayuda y novedades · F1" },
    ) {
        Icon(Icons.Default.HelpOutline, null)
    }
}

/**
 * This is kept as a shared value so the search control can reuse the same description block.
 */
private val searchDescription: SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "Buscar en tu empresa · Ctrl+K"
}

/**
 * These flags mirror the quote editor's dirty and loading state. requestWorkspaceExit reads them
 * to decide whether leaving must wait or be deferred.
 */
private fun syncQuoteFlags(
    quoteHasUnsaved: androidx.compose.runtime.MutableState<Boolean>,
    quoteBusy: androidx.compose.runtime.MutableState<Boolean>,
    dirty: Boolean,
    loading: Boolean,
) {
    quoteHasUnsaved.value = dirty
    quoteBusy.value = loading
}
