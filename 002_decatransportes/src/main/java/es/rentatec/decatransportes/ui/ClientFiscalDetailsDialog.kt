package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.ClientBillingDetails
import es.rentatec.decatransportes.api.ClientBillingDetailsSnapshot
import es.rentatec.decatransportes.model.PassengerClient

/**
 * Both loaders pass the same dialog state to clientBillingDetailsDialogLoad, so a load started
 * from the dialog or from an action updates busy, error, notice, current, draft, pending, conflict
 * and identityReviewed identically.
 */
private suspend fun loadBillingDetailsFromDialog(
    client: PassengerClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    onLoad: suspend () -> ClientBillingDetailsSnapshot,
    current: MutableState<ClientBillingDetailsSnapshot?>,
    draft: MutableState<ClientBillingDetails?>,
    pending: MutableState<Pair<ClientBillingDetailsSnapshot?, ClientBillingDetails>?>,
    conflict: MutableState<Boolean>,
    identityReviewed: MutableState<Boolean>,
) {
    clientBillingDetailsDialogLoad(
        client,
        busy,
        error,
        notice,
        onLoad,
        current,
        draft,
        pending,
        conflict,
        identityReviewed,
    )
}

/**
 * Keep this argument list in step with loadBillingDetailsFromDialog; the two differ only in entry
 * point.
 */
private suspend fun loadBillingDetailsFromAction(
    client: PassengerClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    onLoad: suspend () -> ClientBillingDetailsSnapshot,
    current: MutableState<ClientBillingDetailsSnapshot?>,
    draft: MutableState<ClientBillingDetails?>,
    pending: MutableState<Pair<ClientBillingDetailsSnapshot?, ClientBillingDetails>?>,
    conflict: MutableState<Boolean>,
    identityReviewed: MutableState<Boolean>,
) {
    clientBillingDetailsDialogLoad(
        client,
        busy,
        error,
        notice,
        onLoad,
        current,
        draft,
        pending,
        conflict,
        identityReviewed,
    )
}

/**
 * The pair's nullable snapshot goes first and the details second, matching the pending state's
 * shape; the snapshot onSave returns is the result.
 */
private suspend fun saveBillingDetails(
    onSave: suspend (
        ClientBillingDetailsSnapshot?,
        ClientBillingDetails,
    ) -> ClientBillingDetailsSnapshot,
    operation: Pair<ClientBillingDetailsSnapshot?, ClientBillingDetails>,
) = onSave(operation.first, operation.second)
