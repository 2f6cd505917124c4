/*
 * Routes navigation between the workspace screens and wraps each piece of Compose state in small
 * get/set helpers that read or write its `value` (or `intValue`). `selectWorkspace` receives every
 * state holder it touches as a parameter, so it owns no state of its own and acts on whatever the
 * caller passes in. It runs a fixed order of guards: fiscal-test limits, busy operations, unsaved
 * quote changes, the help overlay and subscription access. Each failed guard returns early, and
 * only when all guards pass does it clear the pending and focus state and set the screen.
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

private fun getLastSavedData(lastSavedData: MutableState<PassengerOpsData>): PassengerOpsData =
    lastSavedData.value

fun setLastSavedData(lastSavedData: MutableState<PassengerOpsData>, value: PassengerOpsData) {
    lastSavedData.value = value
}

private fun getSaveState(saveState: MutableState<String>): String =
    saveState.value

fun setSaveState(saveState: MutableState<String>, value: String) {
    saveState.value = value
}

private fun getLastSavedTime(lastSavedTime: MutableState<String>): String =
    lastSavedTime.value

private fun setLastSavedTime(lastSavedTime: MutableState<String>, value: String) {
    lastSavedTime.value = value
}

private fun getSaveRetryKey(saveRetryKey: MutableIntState): Int =
    saveRetryKey.intValue

private fun setSaveRetryKey(saveRetryKey: MutableIntState, value: Int) {
    saveRetryKey.intValue = value
}

private fun isCollapsedSidebar(collapsedSidebar: MutableState<Boolean>): Boolean =
    collapsedSidebar.value

fun setCollapsedSidebar(collapsedSidebar: MutableState<Boolean>, value: Boolean) {
    collapsedSidebar.value = value
}

private fun isHelpOpen(helpOpen: MutableState<Boolean>): Boolean =
    helpOpen.value

private fun setHelpOpen(helpOpen: MutableState<Boolean>, value: Boolean) {
    helpOpen.value = value
}

fun hasSnapshotConflict(snapshotConflict: MutableState<Boolean>): Boolean =
    snapshotConflict.value

fun setSnapshotConflict(snapshotConflict: MutableState<Boolean>, value: Boolean) {
    snapshotConflict.value = value
}

fun getPlanningPending(planningPending: MutableState<JSONObject>): JSONObject =
    planningPending.value

private fun setPlanningPending(planningPending: MutableState<JSONObject>, value: JSONObject) {
    planningPending.value = value
}

private fun isPlanningJournalReady(planningJournalReady: MutableState<Boolean>): Boolean =
    planningJournalReady.value

private fun setPlanningJournalReady(planningJournalReady: MutableState<Boolean>, value: Boolean) {
    planningJournalReady.value = value
}

private fun isShowSnapshotConflictDialog(showSnapshotConflictDialog: MutableState<Boolean>): Boolean =
    showSnapshotConflictDialog.value

fun setShowSnapshotConflictDialog(showSnapshotConflictDialog: MutableState<Boolean>, value: Boolean) {
    showSnapshotConflictDialog.value = value
}

private fun isQuoteHasUnsaved(quoteHasUnsaved: MutableState<Boolean>): Boolean =
    quoteHasUnsaved.value

private fun setQuoteHasUnsaved(quoteHasUnsaved: MutableState<Boolean>, value: Boolean) {
    quoteHasUnsaved.value = value
}

private fun isQuoteBusy(quoteBusy: MutableState<Boolean>): Boolean =
    quoteBusy.value

private fun setQuoteBusy(quoteBusy: MutableState<Boolean>, value: Boolean) {
    quoteBusy.value = value
}

/**
 * Holds a deferred navigation; null means nothing is waiting for the user to confirm leaving the
 * quote screen.
 */
private fun getQuoteExitAction(quoteExitAction: MutableState<(() -> Unit)?>): (() -> Unit)? =
    quoteExitAction.value

private fun setQuoteExitAction(quoteExitAction: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    quoteExitAction.value = value
}

private fun isDocumentOperationNeedsReview(documentOperationNeedsReview: MutableState<Boolean>): Boolean =
    documentOperationNeedsReview.value

fun setDocumentOperationNeedsReview(documentOperationNeedsReview: MutableState<Boolean>, value: Boolean) {
    documentOperationNeedsReview.value = value
}

private fun isClientOperationNeedsReview(clientOperationNeedsReview: MutableState<Boolean>): Boolean =
    clientOperationNeedsReview.value

private fun setClientOperationNeedsReview(clientOperationNeedsReview: MutableState<Boolean>, value: Boolean) {
    clientOperationNeedsReview.value = value
}

/**
 * Null clears the invite; otherwise both strings are kept together as one pair.
 */
private fun getDriverInvite(driverInvite: MutableState<Pair<String, String>?>): Pair<String, String>? =
    driverInvite.value

fun setDriverInvite(driverInvite: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    driverInvite.value = value
}

/**
 * Each guard that blocks navigation returns without touching the screen, most after showing a
 * message, so the screen changes only on the final line.
 */
private fun selectWorkspace(fiscalTest: Boolean, marketplace: VehicleMarketplaceState, company: CompanyAccess, message: MutableState<String>, error: MutableState<Boolean>, screen: MutableState<String>, quoteBusy: MutableState<Boolean>, quoteHasUnsaved: MutableState<Boolean>, quoteExitAction: MutableState<(() -> Unit)?>, busy: MutableState<Boolean>, helpOpen: MutableState<Boolean>, pendingDecaServiceId: MutableLongState, pendingCanariasService: MutableState<PassengerService?>, serviceSeed: MutableState<PassengerService?>, draft: MutableState<DecaDocument?>, revision: MutableState<DecaDocument?>, focusedInvoiceId: MutableLongState, focusedDocumentId: MutableLongState, dispatchSeedDay: MutableState<LocalDate?>, target: String) {
    // In fiscal-test mode any other target, including "help", is ignored silently with no message.
    if (fiscalTest && target !in setOf("invoices", "clients")) return
    if (marketplace.busy) {
        showMessage(message, error, "Espera a que termine la operación de Compra/venta.")
        return
    }
    // Staying on the quote screen or opening help is allowed during a quote operation, since
    // neither leaves the quote.
    if (getScreen(screen) == "independent_quotes" && target != getScreen(screen) && target != "help" && isQuoteBusy(quoteBusy)) {
        showMessage(message, error, "Espera a que termine la operación del presupuesto.")
        return
    }
    // Con cambios sin guardar en el presupuesto, la navegación queda pendiente como acción de salida.
    if (getScreen(screen) == "independent_quotes" && target != getScreen(screen) && target != "help" && isQuoteHasUnsaved(quoteHasUnsaved)) {
        // The stored action first clears the unsaved flag and then repeats this call with the same
        // arguments. The repeated call therefore passes this check instead of storing itself
        // again.
        setQuoteExitAction(quoteExitAction) {
            setQuoteHasUnsaved(quoteHasUnsaved, false)
            selectWorkspace(fiscalTest, marketplace, company, message, error, screen, quoteBusy, quoteHasUnsaved, quoteExitAction, busy, helpOpen, pendingDecaServiceId, pendingCanariasService, serviceSeed, draft, revision, focusedInvoiceId, focusedDocumentId, dispatchSeedDay, target)
        }
        return
    }
    // This check comes after the quote checks, so with unsaved quote changes the navigation is
    // deferred even while another operation is busy.
    if (isBusy(busy)) {
        showMessage(message, error, "Espera a que termine la operación.")
        return
    }
    // Help only opens as an overlay. The screen, the focus ids and the pending DECA service stay
    // as they were.
    if (target == "help") {
        setHelpOpen(helpOpen, true)
        return
    }
    // Sin suscripción activa solo se permite el panel de empresa.
    if (!company.subscriptionActive && target != "company") {
        showMessage(message, error, "Activa el panel de empresa para acceder a la operativa.")
        return
    }
    // Salvo al ir al formulario DECA ("new"), se descarta el servicio Canarias pendiente:
    // pasa a ser la semilla de servicio y se vacían el borrador y su revisión.
    if (target != "new" && getPendingDecaServiceId(pendingDecaServiceId) > 0L) {
        // If no Canarias service is pending, the existing service seed is left unchanged.
        getPendingCanariasService(pendingCanariasService)?.let { setServiceSeed(serviceSeed, it) }
        setPendingDecaServiceId(pendingDecaServiceId, 0L)
        setPendingCanariasService(pendingCanariasService, null)
        setDraft(draft, null)
        setRevision(revision, null)
    }
    // These resets run on every successful navigation, even when the target equals the current
    // screen.
    setFocusedInvoiceId(focusedInvoiceId, 0L)
    setFocusedDocumentId(focusedDocumentId, 0L)
    setDispatchSeedDay(dispatchSeedDay, null)
    setScreen(screen, target)
}
