package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// State getters and setters used by the allowances company screen, and the suspend loader that
// fetches the current allowance snapshot.
private fun allowancesCompanyScreenLambda40(busyDelegate: MutableState<Boolean>): Boolean =
    busyDelegate.value

/**
 * Each write to a MutableState makes the composables that read it recompose.
 */
private fun allowancesCompanyScreenLambda41(busyDelegate: MutableState<Boolean>, busy: Boolean) {
    busyDelegate.value = busy
}

private fun allowancesCompanyScreenLambda43(errorDelegate: MutableState<String>): String =
    errorDelegate.value

private fun allowancesCompanyScreenLambda44(errorDelegate: MutableState<String>, error: String) {
    errorDelegate.value = error
}

private fun allowancesCompanyScreenLambda46(noticeDelegate: MutableState<String>): String =
    noticeDelegate.value

private fun allowancesCompanyScreenLambda47(noticeDelegate: MutableState<String>, notice: String) {
    noticeDelegate.value = notice
}

private fun allowancesCompanyScreenLambda49(selectedFilterDelegate: MutableState<String>): String =
    selectedFilterDelegate.value

private fun allowancesCompanyScreenLambda50(selectedFilterDelegate: MutableState<String>, filter: String) {
    selectedFilterDelegate.value = filter
}

private fun allowancesCompanyScreenLambda52(driverFilterDelegate: MutableState<String>): String =
    driverFilterDelegate.value

private fun allowancesCompanyScreenLambda53(driverFilterDelegate: MutableState<String>, filter: String) {
    driverFilterDelegate.value = filter
}

private fun allowancesCompanyScreenLambda55(selectedDriverIdDelegate: MutableState<Long?>): Long? =
    selectedDriverIdDelegate.value

private fun allowancesCompanyScreenLambda56(selectedDriverIdDelegate: MutableState<Long?>, driverId: Long?) {
    selectedDriverIdDelegate.value = driverId
}

private fun allowancesCompanyScreenLambda58(driverMenuExpandedDelegate: MutableState<Boolean>): Boolean =
    driverMenuExpandedDelegate.value

private fun allowancesCompanyScreenLambda59(driverMenuExpandedDelegate: MutableState<Boolean>, expanded: Boolean) {
    driverMenuExpandedDelegate.value = expanded
}

/**
 * The offset is kept in a MutableIntState and read through intValue, which avoids boxing.
 */
private fun allowancesCompanyScreenLambda61(serviceOffsetDelegate: MutableIntState): Int =
    serviceOffsetDelegate.intValue

private fun allowancesCompanyScreenLambda62(serviceOffsetDelegate: MutableIntState, offset: Int) {
    serviceOffsetDelegate.intValue = offset
}

private fun allowancesCompanyScreenLambda64(editingDelegate: MutableState<AllowanceConcept?>): AllowanceConcept? =
    editingDelegate.value

private fun allowancesCompanyScreenLambda65(editingDelegate: MutableState<AllowanceConcept?>, concept: AllowanceConcept?) {
    editingDelegate.value = concept
}

private fun allowancesCompanyScreenLambda67(creatingDelegate: MutableState<Boolean>): Boolean =
    creatingDelegate.value

private fun allowancesCompanyScreenLambda68(creatingDelegate: MutableState<Boolean>, creating: Boolean) {
    creatingDelegate.value = creating
}

private fun allowancesCompanyScreenLambda70(reviewingDelegate: MutableState<AllowanceEntry?>): AllowanceEntry? =
    reviewingDelegate.value

private fun allowancesCompanyScreenLambda71(reviewingDelegate: MutableState<AllowanceEntry?>, entry: AllowanceEntry?) {
    reviewingDelegate.value = entry
}

private fun allowancesCompanyScreenLambda73(historyForDelegate: MutableState<AllowanceEntry?>): AllowanceEntry? =
    historyForDelegate.value

private fun allowancesCompanyScreenLambda74(historyForDelegate: MutableState<AllowanceEntry?>, entry: AllowanceEntry?) {
    historyForDelegate.value = entry
}

private fun allowancesCompanyScreenLambda76(historyItemsDelegate: MutableState<List<AllowanceHistoryItem>>): List<AllowanceHistoryItem> =
    historyItemsDelegate.value

private fun allowancesCompanyScreenLambda77(historyItemsDelegate: MutableState<List<AllowanceHistoryItem>>, list: List<AllowanceHistoryItem>) {
    historyItemsDelegate.value = list
}

private fun allowancesCompanyScreenLambda79(disablingDelegate: MutableState<Boolean>): Boolean =
    disablingDelegate.value

private fun allowancesCompanyScreenLambda80(disablingDelegate: MutableState<Boolean>, disabling: Boolean) {
    disablingDelegate.value = disabling
}

private fun allowancesCompanyScreenLambda83(pendingConceptDelegate: MutableState<String>): String =
    pendingConceptDelegate.value

private fun allowancesCompanyScreenLambda84(pendingConceptDelegate: MutableState<String>, concept: String) {
    pendingConceptDelegate.value = concept
}

// Loads the snapshot for the current selection; the result is applied only if the selection
// did not change while the request was running.
private suspend fun allowancesCompanyScreenLoadCurrent(
    monthDelegate: MutableState<YearMonth>,
    selectedDriverIdDelegate: MutableState<Long?>,
    serviceOffsetDelegate: MutableIntState,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    snapshotDelegate: MutableState<AllowanceSnapshot>,
    loadedMonthDelegate: MutableState<YearMonth>,
    loadedDriverIdDelegate: MutableState<Long?>,
    loadedOffsetDelegate: MutableIntState
) {
    // Month, driver and offset are read once, before the request, so the same values build the
    // query and are compared afterwards. Reading them again after the call could pair a newer
    // selection with data fetched for an older one.
    val selected = allowancesCompanyScreenLambda1(monthDelegate)
    val selectedDriver = allowancesCompanyScreenLambda55(selectedDriverIdDelegate)
    val selectedOffset = allowancesCompanyScreenLambda61(serviceOffsetDelegate)
    // Only the network call runs on the IO dispatcher. The state reads before it and the writes
    // after it stay on the caller's context.
    val data = withContext(Dispatchers.IO) {
        // YearMonth.toString() gives the yyyy-MM form with a zero-padded month. A null driver id
        // is passed through unchanged.
        allowanceSnapshot(api.allowances(token, companyId, selected.toString(), selectedDriver, selectedOffset))
    }
    // If month, driver or offset changed while the request was running, the response is dropped
    // and nothing is written. This keeps an older reply from overwriting a newer selection. If the
    // call throws, the exception propagates and every state is left untouched.
    if (selected == allowancesCompanyScreenLambda1(monthDelegate) && selectedDriver == allowancesCompanyScreenLambda55(selectedDriverIdDelegate) && selectedOffset == allowancesCompanyScreenLambda61(serviceOffsetDelegate)) {
        // The snapshot and the loaded month, driver and offset are written together. The loaded
        // values record which selection the current snapshot belongs to.
        allowancesCompanyScreenLambda5(snapshotDelegate, data)
        allowancesCompanyScreenLambda8(loadedMonthDelegate, selected)
        allowancesCompanyScreenLambda11(loadedDriverIdDelegate, selectedDriver)
        allowancesCompanyScreenLambda14(loadedOffsetDelegate, selectedOffset)
    }
}
