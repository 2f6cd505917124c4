package es.rentatec.decatransportes.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import es.rentatec.decatransportes.api.ClientBillingDetails
import es.rentatec.decatransportes.api.clientBillingDetailsError
import es.rentatec.decatransportes.api.clientBillingMissingFields
import es.rentatec.decatransportes.api.ClientBillingDetailsSnapshot
import es.rentatec.decatransportes.model.PassengerClient
import kotlinx.coroutines.launch

// Dialog that edits the reusable billing details of a client. All state is keyed on the
// client id, so switching clients starts from a fresh, reloaded snapshot.
@Composable
fun ClientBillingDetailsDialog(
    client: PassengerClient,
    onDismiss: () -> Unit,
    onLoad: suspend () -> ClientBillingDetailsSnapshot,
    onSave: suspend (ClientBillingDetailsSnapshot, ClientBillingDetails?) -> ClientBillingDetailsSnapshot,
) {
    val scope = rememberCoroutineScope()
    val clientIdentity = client.id
    // Stays null until the first load finishes. That blocks editing and saving and leaves the
    // missing-field list empty.
    var current by remember(clientIdentity) { mutableStateOf<ClientBillingDetailsSnapshot?>(null) }
    var draft by remember(clientIdentity) { mutableStateOf(ClientBillingDetails()) }
    var activeTab by remember(clientIdentity) { mutableIntStateOf(0) }
    var centerIndex by remember(clientIdentity) { mutableIntStateOf(0) }
    var busy by remember(clientIdentity) { mutableStateOf(false) }
    var error by remember(clientIdentity) { mutableStateOf("") }
    var notice by remember(clientIdentity) { mutableStateOf("") }
    var conflict by remember(clientIdentity) { mutableStateOf(false) }
    var identityReviewed by remember(clientIdentity) { mutableStateOf(false) }
    // Same shape as onSave's arguments (base snapshot plus details). While set, the form is
    // read-only and confirm reads as a retry.
    var pending by remember(clientIdentity) {
        mutableStateOf<Pair<ClientBillingDetailsSnapshot, ClientBillingDetails?>?>(null)
    }
    var discardAction by remember(clientIdentity) { mutableStateOf<(() -> Unit)?>(null) }
    val snapshot = current
    // A snapshot without a revision has never been stored, so it always counts as unsaved.
    val hasChanges = snapshot?.let {
        // Both sides are normalized, so differences that normalization removes do not count as
        // unsaved edits.
        it.revision.isBlank() || it.details.normalized() != draft.normalized()
    } == true
    // Editing stays locked until a snapshot is loaded, while a request runs, while a save awaits
    // retry, and after a conflict, so the draft cannot drift from what a retry or reload will use.
    val editable = current != null && !busy && pending == null && !conflict
    val validationError = clientBillingDetailsError(draft)
    val missing = current?.let {
        clientBillingMissingFields(draft.normalized(), it.clientTaxId, it.clientName)
    }.orEmpty()

    suspend fun load() {
        loadClientBillingDetails(
            client = client,
            busy = { value -> busy = value },
            setError = { value -> error = value },
            setNotice = { value -> notice = value },
            onLoad = onLoad,
            currentState = { current },
            setCurrent = { value -> current = value },
            setDraft = { value -> draft = value },
            setPending = { value -> pending = value },
            setConflict = { value -> conflict = value },
            setIdentityReviewed = { value -> identityReviewed = value },
        )
    }

    // Keyed on the client id, so switching clients reloads and cancels a load still running for
    // the previous one.
    LaunchedEffect(clientIdentity) {
        load()
    }

    // Falls back to the passed client's name until a snapshot is loaded.
    val displayName = current?.clientName ?: client.name
    val confirmLabel =
        if (pending != null) "Reintentar guardado" else "Guardar ficha"
    // A pending save keeps confirm enabled with no new edits so it can be retried. A snapshot
    // whose identity changed also needs identityReviewed ticked first.
    val confirmEnabled = current != null &&
        !busy &&
        !conflict &&
        validationError == null &&
        (current?.identityChanged != true || identityReviewed) &&
        (hasChanges || pending != null)
    val requestDismiss = {
        requestDismissClientBillingDetails(
            hasChanges = hasChanges,
            onDismiss = onDismiss,
            busy = busy,
            pending = pending,
        ) { action -> discardAction = action }
    }

    PremiumFormDialog(
        "Datos fiscales del cliente",
        displayName,
        "Ficha reutilizable",
        confirmLabel,
        confirmEnabled,
        {
            submitClientBillingDetails(
                validationError = validationError,
                scope = scope,
                currentState = { current },
                setBusy = { value -> busy = value },
                setError = { value -> error = value },
                setNotice = { value -> notice = value },
                setPending = { value -> pending = value },
                busyState = { busy },
                pendingState = { pending },
                setConflict = { value -> conflict = value },
                identityReviewedState = { identityReviewed },
                setCurrent = { value -> current = value },
                draftState = { draft },
                onSave = onSave,
            )
        },
        requestDismiss,
        "Guarda aquí los datos del destinatario para consultarlos o copiarlos al preparar Facturae o VERI*FACTU. La emisión conserva sus comprobaciones y datos propios; esta ficha no rellena automáticamente las facturas.",
    ) {
        ClientBillingDetailsForm(
            client = client,
            snapshot = current,
            draft = draft,
            onDraftChange = { value -> draft = value },
            editable = editable,
            missing = missing,
            hasChanges = hasChanges,
            validationError = validationError,
            section = activeTab,
            onSectionChange = { value -> activeTab = value },
            centerIndex = centerIndex,
            onCenterIndexChange = { value -> centerIndex = value },
            busy = busy,
            error = error,
            notice = notice,
            conflict = conflict,
            identityReviewed = identityReviewed,
            onIdentityReviewedChange = { value -> identityReviewed = value },
            pending = pending,
            onReload = { scope.launch { load() } },
            onDiscardRequest = { action -> discardAction = action },
        )
    }

    // Non-null shows the discard confirmation. Both buttons and an outside dismiss clear it.
    discardAction?.let { action ->
        AlertDialog(
            onDismissRequest = { discardAction = null },
            confirmButton = {
                discardConfirm(action = action) { discardAction = null }
            },
            dismissButton = {
                discardDismiss { discardAction = null }
            },
            title = { discardTitle() },
            text = { discardText(pending = pending) },
        )
    }
}
