/*
 * Compose pieces of the travellers workspace: a company selector with a dropdown, a suspend check
 * that aborts DeCA generation, two DisposableEffect bodies, and two callbacks that forward
 * workspace state. The selector keeps its own open flag and reports a choice only through
 * onSelect. The effect bodies pair a setup with its undo: publishing a preview title then clearing
 * it with null, or cancelling a running export job. Both callbacks set quoteHasUnsavedDelegate to
 * false first and then pass every state holder on unchanged to ViajerosWorkspaceSelectWorkspace or
 * ViajerosWorkspaceOpenWorkspaceResult, so those functions always read the unsaved flag as false.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.WorkspaceResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Button that shows the selected company and its subscription line, and opens a menu of all
 * companies when there are at least two; with a single company a click does nothing.
 */
@Composable
private fun WorkspaceCompanySelector(
    companies: List<CompanyAccess>,
    selected: CompanyAccess,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: (CompanyAccess) -> Unit
) {
    // Remembered per call site, so the open flag survives recomposition but resets to closed when
    // the selector leaves composition.
    val open = remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        TextButton(
            // The menu only opens when there is another company to switch to.
            onClick = { if (companies.size > 1) open.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "Empresa actual: ${selected.companyName}"
                },
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
        ) {
            // Same size check as onClick, so the arrow appears only when the menu can actually
            // open.
            if (companies.size > 1) {
                Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(22.dp))
            }
            Spacer(Modifier.width(2.dp))
            // Weight 1 lets the text column take the width left after the arrow and spacer, so
            // long names are ellipsized instead of pushing the button wider.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                Text(
                    selected.companyName,
                    style = MaterialTheme.typography.titleSmall,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A non-null end date becomes "Suscrita Sí caduca " plus the date as formatted by
                // dateOnlyToDisplay; a null end date falls back to the fixed "Suscrita No Peaje"
                // text.
                val subStatus = selected.transportBusSubscriptionEndDate?.let { "Suscrita Sí caduca ${dateOnlyToDisplay(it)}" }
                    ?: "Suscrita No Peaje"
                Text(subStatus, style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = .86f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Visibility needs both flags; disabling the selector hides an open menu but leaves open
        // true, so re-enabling shows it again until it is dismissed.
        DropdownMenu(open.value && enabled, { open.value = false }) {
            // Every company is listed, including the selected one, and each click closes the menu
            // before calling onSelect.
            companies.forEach { company ->
                DropdownMenuItem(text = { Text(companyDisplayLabel(company)) }, onClick = { open.value = false; onSelect(company) })
            }
        }
    }
}

/**
 * Call between generation steps: ensureActive throws if the coroutine was cancelled, then a false
 * isCurrent throws CancellationException, which coroutines treat as cancellation and not as a
 * failure.
 */
private suspend fun generateSavedServiceDecaRequireCurrentIdentity(
    isCurrent: () -> Boolean
) {
    currentCoroutineContext().ensureActive()
    if (!isCurrent()) throw CancellationException("La empresa o la sesión cambió durante la generación del DeCA.")
}

/**
 * DisposableEffect body: publishes the title on entry and null on dispose. When the effect
 * restarts, dispose runs first, so the listener briefly receives null before the new title.
 */
private fun ViajerosWorkspaceLambda80(
    publishPreviewCompanyTitle: (String?) -> Unit,
    previewTitle: String,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    publishPreviewCompanyTitle(previewTitle)
    return disposableEffectScope.onDispose { publishPreviewCompanyTitle(null) }
}

/**
 * Cancels whatever job the state holds when the effect leaves; a null job makes this a no-op.
 */
private fun ViajerosWorkspaceLambda183(
    quoteExportJobDelegate: MutableState<Job?>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult = disposableEffectScope.onDispose { quoteExportJobDelegate.value?.cancel() }

/**
 * Selection callback that clears the unsaved-quote flag and then forwards the same state holders,
 * with target as the last argument, to ViajerosWorkspaceSelectWorkspace.
 */
private fun ViajerosWorkspaceSelectWorkspaceLambda296(
    target: String,
    quoteHasUnsavedDelegate: MutableState<Boolean>,
    fiscalTest: Boolean,
    marketplace: VehicleMarketplaceState,
    company: CompanyAccess,
    messageDelegate: MutableState<String?>,
    errorDelegate: MutableState<String?>,
    screenDelegate: MutableState<String>,
    quoteBusyDelegate: MutableState<Boolean>,
    quoteExitActionDelegate: MutableState<QuoteExitAction?>,
    busyDelegate: MutableState<Boolean>,
    helpOpenDelegate: MutableState<Boolean>,
    pendingDecaServiceIdDelegate: MutableLongState,
    pendingCanariasServiceDelegate: MutableState<CompletedCanariasService?>,
    serviceSeedDelegate: MutableState<Boolean>,
    draftDelegate: MutableState<ServiceDraft>,
    revisionDelegate: MutableState<ServiceRevisionTarget?>,
    focusedInvoiceIdDelegate: MutableLongState,
    focusedDocumentIdDelegate: MutableLongState,
    dispatchSeedDayDelegate: MutableState<String?>
) {
    // Must come before the delegate call so that it already sees false for the unsaved quote.
    quoteHasUnsavedDelegate.value = false
    ViajerosWorkspaceSelectWorkspace(
        fiscalTest,
        marketplace,
        company,
        messageDelegate,
        errorDelegate,
        screenDelegate,
        quoteBusyDelegate,
        quoteHasUnsavedDelegate,
        quoteExitActionDelegate,
        busyDelegate,
        helpOpenDelegate,
        pendingDecaServiceIdDelegate,
        pendingCanariasServiceDelegate,
        serviceSeedDelegate,
        draftDelegate,
        revisionDelegate,
        focusedInvoiceIdDelegate,
        focusedDocumentIdDelegate,
        dispatchSeedDayDelegate,
        target
    )
}

/**
 * Result callback with the same clear-then-forward order, adding the database, data, seed and
 * search state holders and passing result last to ViajerosWorkspaceOpenWorkspaceResult.
 */
private fun ViajerosWorkspaceOpenWorkspaceResultLambda298(
    result: WorkspaceResult,
    quoteHasUnsavedDelegate: MutableState<Boolean>,
    marketplace: VehicleMarketplaceState,
    messageDelegate: MutableState<String?>,
    errorDelegate: MutableState<String?>,
    screenDelegate: MutableState<String>,
    quoteBusyDelegate: MutableState<Boolean>,
    quoteExitActionDelegate: MutableState<QuoteExitAction?>,
    busyDelegate: MutableState<Boolean>,
    databaseReadyCompanyIdDelegate: MutableLongState,
    companyIdDelegate: MutableState<Long?>,
    opsDataDelegate: MutableState<OpsData>,
    documentsDelegate: MutableState<List<DocumentRecord>>,
    invoicesDelegate: MutableState<List<LocalInvoiceRecord>>,
    fiscalTest: Boolean,
    company: CompanyAccess,
    helpOpenDelegate: MutableState<Boolean>,
    pendingDecaServiceIdDelegate: MutableLongState,
    pendingCanariasServiceDelegate: MutableState<CompletedCanariasService?>,
    serviceSeedDelegate: MutableState<Boolean>,
    draftDelegate: MutableState<ServiceDraft>,
    revisionDelegate: MutableState<ServiceRevisionTarget?>,
    focusedInvoiceIdDelegate: MutableLongState,
    focusedDocumentIdDelegate: MutableLongState,
    dispatchSeedDayDelegate: MutableState<String?>,
    clientSeedDelegate: MutableState<ClientSeed?>,
    vehicleSeedDelegate: MutableState<VehicleSeed?>,
    incidentRetrySeedDelegate: MutableState<IncidentRetrySeed?>,
    searchOpenDelegate: MutableState<Boolean>
) {
    // Reset here so the result handler starts with no unsaved quote pending.
    quoteHasUnsavedDelegate.value = false
    ViajerosWorkspaceOpenWorkspaceResult(
        marketplace,
        messageDelegate,
        errorDelegate,
        screenDelegate,
        quoteBusyDelegate,
        quoteHasUnsavedDelegate,
        quoteExitActionDelegate,
        busyDelegate,
        databaseReadyCompanyIdDelegate,
        companyIdDelegate,
        opsDataDelegate,
        documentsDelegate,
        invoicesDelegate,
        fiscalTest,
        company,
        helpOpenDelegate,
        pendingDecaServiceIdDelegate,
        pendingCanariasServiceDelegate,
        serviceSeedDelegate,
        draftDelegate,
        revisionDelegate,
        focusedInvoiceIdDelegate,
        focusedDocumentIdDelegate,
        dispatchSeedDayDelegate,
        clientSeedDelegate,
        vehicleSeedDelegate,
        incidentRetrySeedDelegate,
        searchOpenDelegate,
        result
    )
}
