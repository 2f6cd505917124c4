package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.ClientBillingDetails
import es.rentatec.decatransportes.api.ClientBillingDetailsSnapshot
import es.rentatec.decatransportes.model.PassengerClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadBillingDetails(
    client: PassengerClient,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    onLoad: suspend () -> ClientBillingDetailsSnapshot,
    current: MutableState<ClientBillingDetailsSnapshot?>,
    draft: MutableState<ClientBillingDetails?>,
    pending: MutableState<Pair<ClientBillingDetailsSnapshot, ClientBillingDetails>?>,
    conflict: MutableState<Boolean>,
    identityReviewed: MutableState<Boolean>
) {
    busy.value = true; error.value = ""; notice.value = ""
    try {
        val loaded = withContext(Dispatchers.IO) { onLoad() }
        // A snapshot for another client is rejected before any state changes, so the previous
        // current and draft survive and the message reaches error.
        if (loaded.clientId != client.id) {
            throw IllegalArgumentException("La ficha no corresponde al cliente seleccionado.")
        }
        current.value = loaded
        // With no saved revision yet, prefill the customer address from the client's own address when it is usable.
        val loadedDraft = if (
            loaded.revision.isBlank() &&
            loaded.clientAddress.isNotBlank() &&
            loaded.clientAddress.length <= 80 &&
            loaded.clientAddress.none { it < ' ' }
        ) loaded.details.copy(
            customer = loaded.details.customer.copy(
                address = loaded.details.customer.address.copy(loaded.clientAddress.trim())
            )
        ) else loaded.details
        draft.value = loadedDraft
        // A fresh snapshot drops any pending save, conflict flag and identity review, so they must
        // be reconfirmed against it.
        pending.value = null
        conflict.value = false
        identityReviewed.value = false
    } catch (error: CancellationException) {
        // CancellationException extends Exception, so this catch must stay ahead of the generic
        // one; it rethrows so a cancelled load ends the coroutine instead of showing an error.
        throw error
    } catch (failure: Exception) {
        error.value = failure.message ?: "No se pudo cargar la ficha. Inténtalo de nuevo."
    } finally {
        busy.value = false
    }
}

private fun requestDismiss(
    dirty: Boolean,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    pending: MutableState<Pair<ClientBillingDetailsSnapshot, ClientBillingDetails>?>,
    discardAction: MutableState<(() -> Unit)?>
) {
    // Dismissal is ignored while a load or save runs.
    if (busy.value) return
    // Unsaved edits or a pending save defer the close into discardAction for confirmation instead
    // of dismissing.
    if (dirty || pending.value != null) discardAction.value = onDismiss else onDismiss()
}
