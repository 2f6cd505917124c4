/*
 * Wraps the workspace's Compose state holders in one-line getters and setters, so every read and
 * write goes through a named function over a holder the caller owns; nothing is stored here.
 * selectWorkspace uses these to decide whether the screen may change to a target. It runs its
 * checks in a fixed order: fiscal test mode, the marketplace, the independent quote (busy, then
 * unsaved), the general busy flag, the help panel and the company subscription. Only when all of
 * them pass does it settle any pending service handoff, reset focus and set the screen.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import java.time.LocalDate
import org.json.JSONObject

// Paired getters and setters over the workspace's saved state, panel flags and
// pending values, plus the routine that decides which workspace may be opened.

private fun getLastSavedData(lastSavedData: MutableState<PassengerOpsData?>): PassengerOpsData?  =
    lastSavedData.value

fun setLastSavedData(lastSavedData: MutableState<PassengerOpsData?>, data: PassengerOpsData?)  {
    lastSavedData.value = data
}

private fun getSaveState(saveState: MutableState<String>): String  =
    saveState.value

fun setSaveState(saveState: MutableState<String>, state: String)  {
    saveState.value = state
}

private fun getLastSavedTime(lastSavedTime: MutableState<String?>): String?  =
    lastSavedTime.value

private fun setLastSavedTime(lastSavedTime: MutableState<String?>, time: String?)  {
    lastSavedTime.value = time
}

private fun getSaveRetryKey(saveRetryKey: MutableIntState): Int  =
    saveRetryKey.intValue

private fun setSaveRetryKey(saveRetryKey: MutableIntState, key: Int)  {
    saveRetryKey.intValue = key
}

private fun getCollapsedSidebar(collapsedSidebar: MutableState<Boolean>): Boolean  =
    collapsedSidebar.value

fun setCollapsedSidebar(collapsedSidebar: MutableState<Boolean>, collapsed: Boolean)  {
    collapsedSidebar.value = collapsed
}

private fun getHelpOpen(helpOpen: MutableState<Boolean>): Boolean  =
    helpOpen.value

private fun setHelpOpen(helpOpen: MutableState<Boolean>, open: Boolean)  {
    helpOpen.value = open
}

fun getSnapshotConflict(snapshotConflict: MutableState<Boolean>): Boolean  =
    snapshotConflict.value

fun setSnapshotConflict(snapshotConflict: MutableState<Boolean>, conflict: Boolean)  {
    snapshotConflict.value = conflict
}

fun getPlanningPending(planningPending: MutableState<JSONObject?>): JSONObject?  =
    planningPending.value

private fun setPlanningPending(planningPending: MutableState<JSONObject?>, json: JSONObject?)  {
    planningPending.value = json
}

private fun getPlanningJournalReady(planningJournalReady: MutableState<Boolean>): Boolean  =
    planningJournalReady.value

private fun setPlanningJournalReady(planningJournalReady: MutableState<Boolean>, ready: Boolean)  {
    planningJournalReady.value = ready
}

private fun getShowSnapshotConflictDialog(showSnapshotConflictDialog: MutableState<Boolean>): Boolean  =
    showSnapshotConflictDialog.value

fun setShowSnapshotConflictDialog(showSnapshotConflictDialog: MutableState<Boolean>, show: Boolean)  {
    showSnapshotConflictDialog.value = show
}

private fun getQuoteHasUnsaved(quoteHasUnsaved: MutableState<Boolean>): Boolean  =
    quoteHasUnsaved.value

private fun setQuoteHasUnsaved(quoteHasUnsaved: MutableState<Boolean>, unsaved: Boolean)  {
    quoteHasUnsaved.value = unsaved
}

private fun getQuoteBusy(quoteBusy: MutableState<Boolean>): Boolean  =
    quoteBusy.value

private fun setQuoteBusy(quoteBusy: MutableState<Boolean>, busy: Boolean)  {
    quoteBusy.value = busy
}

/**
 * Holds the deferred navigation that selectWorkspace builds when a quote has unsaved changes;
 * invoking it clears the unsaved flag and repeats the same selection.
 */
private fun getQuoteExitAction(quoteExitAction: MutableState<(() -> Unit)?>): (() -> Unit)?  =
    quoteExitAction.value

private fun setQuoteExitAction(quoteExitAction: MutableState<(() -> Unit)?>, action: (() -> Unit)?)  {
    quoteExitAction.value = action
}

private fun getDocumentOperationNeedsReview(documentOperationNeedsReview: MutableState<Boolean>): Boolean  =
    documentOperationNeedsReview.value

fun setDocumentOperationNeedsReview(documentOperationNeedsReview: MutableState<Boolean>, review: Boolean)  {
    documentOperationNeedsReview.value = review
}

private fun getClientOperationNeedsReview(clientOperationNeedsReview: MutableState<Boolean>): Boolean  =
    clientOperationNeedsReview.value

private fun setClientOperationNeedsReview(clientOperationNeedsReview: MutableState<Boolean>, review: Boolean)  {
    clientOperationNeedsReview.value = review
}

private fun getDriverInvite(driverInvite: MutableState<Pair<String, String>?>): Pair<String, String>?  =
    driverInvite.value

fun setDriverInvite(driverInvite: MutableState<Pair<String, String>?>, invite: Pair<String, String>?)  {
    driverInvite.value = invite
}

/**
 * Each blocked case returns early, and most also show a message; only a switch that passes every
 * check reaches setScreen.
 */
private fun selectWorkspace(fiscalTest: Boolean, marketplace: VehicleMarketplaceState, company: CompanyAccess, message: MutableState<String>, error: MutableState<Boolean>, screen: MutableState<String>, quoteBusy: MutableState<Boolean>, quoteHasUnsaved: MutableState<Boolean>, quoteExitAction: MutableState<(() -> Unit)?>, busy: MutableState<Boolean>, helpOpen: MutableState<Boolean>, pendingDecaServiceId: MutableLongState, pendingCanariasService: MutableState<PassengerService?>, serviceSeed: MutableState<PassengerService>, draft: MutableState<DecaDocument?>, revision: MutableState<DecaDocument?>, focusedInvoiceId: MutableLongState, focusedDocumentId: MutableLongState, dispatchSeedDay: MutableState<LocalDate?>, target: String)  {
    // In fiscal test mode only "invoices" and "clients" can be reached; any other target, "help"
    // included, returns silently with no message.
    if (fiscalTest && target !in setOf("invoices", "clients")) return
    // Checked before everything else, so a marketplace operation in progress blocks even the help
    // panel.
    if (marketplace.busy) {
        showMessage(message, error, "Espera a que termine la operación de Compra/venta.")
        return
    }
    // The quote guards apply only when leaving "independent_quotes" for a different screen other
    // than "help". The busy check comes first, so a running quote operation is never turned into
    // an exit prompt.
    if (getScreen(screen) == "independent_quotes" && target != getScreen(screen) && target != "help" && getQuoteBusy(quoteBusy)) {
        showMessage(message, error, "Espera a que termine la operación del presupuesto.")
        return
    }
    if (getScreen(screen) == "independent_quotes" && target != getScreen(screen) && target != "help" && getQuoteHasUnsaved(quoteHasUnsaved)) {
        // Leaving the quote with unsaved changes is deferred until the user confirms the exit
        setQuoteExitAction(quoteExitAction) { ->
            setQuoteHasUnsaved(quoteHasUnsaved, false)
            // The retry runs every check again with the same target. With the unsaved flag now
            // false it gets past the quote prompt, but the busy and subscription checks can still
            // stop it, and this call does not clear quoteExitAction.
            selectWorkspace(fiscalTest, marketplace, company, message, error, screen, quoteBusy, quoteHasUnsaved, quoteExitAction, busy, helpOpen, pendingDecaServiceId, pendingCanariasService, serviceSeed, draft, revision, focusedInvoiceId, focusedDocumentId, dispatchSeedDay, target)
        }
        return
    }
    // The general busy flag is checked only after the quote guards, so a quote with unsaved
    // changes still gets its exit action even while busy is set.
    if (getBusy(busy)) {
        showMessage(message, error, "Espera a que termine la operación.")
        return
    }
    // Help opens as a panel and leaves the screen, focus ids and pending service untouched. It is
    // handled before the subscription check, so it stays reachable without an active subscription.
    if (target == "help") {
        setHelpOpen(helpOpen, true)
        return
    }
    // Apart from help, "company" is the only target allowed while the subscription is inactive.
    if (!company.subscriptionActive && target != "company") {
        showMessage(message, error, "Activa el panel de empresa para acceder a la operativa.")
        return
    }
    // A pending DECA service id above zero is only kept when moving to "new"; any other target
    // drops the handoff. For example, with id 42 and target "invoices", a pending Canarias service
    // becomes the service seed, the id goes back to 0, and the pending service, draft and revision
    // are cleared.
    if (target != "new" && getPendingDecaServiceId(pendingDecaServiceId) > 0L) {
        getPendingCanariasService(pendingCanariasService)?.let {
            setServiceSeed(serviceSeed, it)
        }
        setPendingDecaServiceId(pendingDecaServiceId, 0L)
        setPendingCanariasService(pendingCanariasService, null)
        setDraft(draft, null)
        setRevision(revision, null)
    }
    // Every switch that gets this far clears the focused invoice, the focused document and the
    // dispatch seed day, even when the target is already the current screen.
    setFocusedInvoiceId(focusedInvoiceId, 0L)
    setFocusedDocumentId(focusedDocumentId, 0L)
    setDispatchSeedDay(dispatchSeedDay, null)
    setScreen(screen, target)
}
