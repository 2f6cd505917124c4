package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * This is a minimum height, so taller content such as larger text can still grow the row.
 */
private val WorkspaceCommandHeight = 56.dp

/**
 * Toolbar of the workspace: sidebar hint, company selector, synchronization,
 * search button and help hint. On narrow toolbars the synchronization goes below the row.
 */
@Composable
private fun WorkspaceToolbar(
    narrowToolbar: Boolean,
    synchronization: @Composable (Modifier, Boolean) -> Unit,
    company: CompanyAccess,
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    databaseReadyCompanyId: MutableLongState,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<JsonObject?>,
    opsData: MutableState<JsonObject?>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<SaveState?>,
    lastSavedTime: MutableState<String?>,
    reservationView: MutableState<ReservationCenterData?>,
    reservationRetryKey: MutableIntState,
    fiscalTest: Boolean,
    searchOpen: MutableState<Boolean>,
    collapsedSidebar: MutableState<Boolean>,
    companies: MutableState<List<CompanyAccess>>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    companyId: MutableState<Long>,
    pendingCanariasService: MutableState<CanariasServiceResponse?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    draft: MutableState<JsonObject?>,
    revision: MutableState<Long?>,
    helpOpen: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = WorkspaceCommandHeight)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WorkspaceHint(
                actionLabel = "Menú de navegación · Ctrl+B",
                description = "Pliega o amplía el menú para aprovechar el espacio de tu pantalla.",
            ) {
                // The accessibility label names the action a tap will perform, so it flips with
                // the current collapsed state.
                TextButton(
                    onClick = { collapsedSidebar.value = !collapsedSidebar.value },
                    modifier = Modifier
                        .buttonSemantics(if (collapsedSidebar.value) "Expandir navegación Vultor" else "Contraer navegación Vultor"),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                ) { Text(sidebarToggleIcon(collapsedSidebar), color = VultorGreen, fontWeight = FontWeight.Bold) }
            }
            // The selector is disabled while busy, so the company cannot change during a running
            // operation. Its weight is 1f when narrow, because synchronization is not in the row.
            // When wide it shares the row with synchronization's 1f, taking .45 / 1.45, about 31%,
            // of the width left after fixed-size items.
            WorkspaceCompanySelector(
                companies = companies.value,
                selected = company,
                enabled = !busy.value,
                modifier = Modifier.weight(if (narrowToolbar) 1f else .45f),
                onSelected = { next ->
                    handleCompanySelected(
                        marketplace,
                        scope,
                        message,
                        error,
                        busy,
                        companyId,
                        pendingCanariasService,
                        databaseReadyCompanyId,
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
                        pendingDecaServiceId,
                        draft,
                        revision,
                        next,
                    )
                },
            )
            // Synchronization is drawn exactly once: inline here with true when wide, or below the
            // row with false when narrow (see the branch after the row).
            if (!narrowToolbar) {
                synchronization(Modifier.weight(1f), true)
            }
            // The search button is left out entirely, not just disabled, without an active
            // subscription or in fiscal test mode.
            if (company.subscriptionActive && !fiscalTest) {
                // Search is only usable once the selected company's data is loaded
                val searchDataReady = !busy.value && databaseReadyCompanyId.longValue == companyId.value
                IconButton(
                    onClick = { searchOpen.value = true },
                    enabled = searchDataReady,
                    modifier = Modifier
                        .size(44.dp)
                        .semantics { searchButtonSemantics() },
                ) { searchIcon() }
            }
            WorkspaceHint(
                actionLabel = "Guías de Vultor · F1",
                description = "Consulta las instrucciones de cada apartado sin salir de tu espacio de trabajo.",
            ) {
                helpHintContent(busy, helpOpen)
            }
        }
        // Below the row it spans the full width, with horizontal padding matching the row's 6.dp
        // so the edges line up.
        if (narrowToolbar) {
            synchronization(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp, horizontal = 6.dp),
                false,
            )
        }
    }
}
