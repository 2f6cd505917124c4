/*
 * Shows a dialog for viewing and editing a client's reusable billing details. It loads a snapshot
 * whenever the client id changes and saves the draft against that snapshot. The composable keeps
 * its state in remembered variables and hands getter and setter lambdas to the top-level load,
 * submit and dismiss helpers, which change that state from coroutines. A save records its base
 * snapshot and details as pending before sending. On success it clears them, on an ordinary
 * failure it keeps them for a retry, and on a 409 it switches to a conflict state that only a
 * reload clears. Closing with unsaved changes or a pending save asks for confirmation first, and
 * the address fields pick a row or column layout from the available width.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.ClientBillingAddress
import es.rentatec.decatransportes.api.ClientBillingDetails
import es.rentatec.decatransportes.api.clientBillingDetailsError
import es.rentatec.decatransportes.api.clientBillingMissingFields
import es.rentatec.decatransportes.api.ClientBillingDetailsSnapshot
import es.rentatec.decatransportes.model.PassengerClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Dialog that edits the reusable billing details of a client. All state is keyed on the
// client id, so switching clients starts from a fresh, reloaded snapshot.
@Composable
fun ClientBillingDetailsDialog(
    client: PassengerClient,
    onDismiss: () -> Unit,
    onLoad: suspend () -> ClientBillingDetailsSnapshot,
    onSave: suspend (ClientBillingDetailsSnapshot, ClientBillingDetails?) -> ClientBillingDetailsSnapshot,
) {
    // Saves and reloads are launched in this composition-bound scope, so they are cancelled when
    // the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    val clientIdentity = client.id
    // Stays null until the first load succeeds; while it is null the form is not editable and
    // confirm is disabled.
    var current by remember(clientIdentity) { mutableStateOf<ClientBillingDetailsSnapshot?>(null) }
    var draft by remember(clientIdentity) { mutableStateOf(ClientBillingDetails()) }
    // activeTab and centerIndex are only stored here and passed to the form, which decides what
    // the indexes select.
    var activeTab by remember(clientIdentity) { mutableIntStateOf(0) }
    var centerIndex by remember(clientIdentity) { mutableIntStateOf(0) }
    var busy by remember(clientIdentity) { mutableStateOf(false) }
    var error by remember(clientIdentity) { mutableStateOf("") }
    var notice by remember(clientIdentity) { mutableStateOf("") }
    var conflict by remember(clientIdentity) { mutableStateOf(false) }
    var identityReviewed by remember(clientIdentity) { mutableStateOf(false) }
    // Holds the exact base snapshot and details of the last send that is not yet confirmed; a
    // retry sends this pair instead of the current draft.
    var pending by remember(clientIdentity) {
        mutableStateOf<Pair<ClientBillingDetailsSnapshot, ClientBillingDetails?>?>(null)
    }
    // When non-null, the discard confirmation below is shown, and this action runs if the user
    // confirms.
    var discardAction by remember(clientIdentity) { mutableStateOf<(() -> Unit)?>(null) }
    val snapshot = current
    // A snapshot without a revision has never been stored, so it always counts as unsaved.
    val hasChanges = snapshot?.let {
        it.revision.isBlank() || it.details.normalized() != draft.normalized()
    } == true
    // Editing is blocked while a send is pending or failed without confirmation, so the draft
    // cannot drift away from the pending pair that a retry would resend.
    val editable = current != null && !busy && pending == null && !conflict
    // A null result means the draft is valid; the same value disables confirm and is checked again
    // inside submit.
    val validationError = clientBillingDetailsError(draft)
    // Without a loaded snapshot there is no tax id or name to check against, so the list is empty.
    val missing = current?.let {
        clientBillingMissingFields(draft.normalized(), it.clientTaxId, it.clientName)
    }.orEmpty()

    // Each state variable goes to the helper as a lambda, so the helper reads and writes this
    // dialog's own state.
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

    // Runs on first composition and again whenever the client id changes; the previous load
    // coroutine is cancelled at that point.
    LaunchedEffect(clientIdentity) {
        load()
    }

    // Before the snapshot arrives, or if loading fails, the header shows the client's own name.
    val displayName = current?.clientName ?: client.name
    val confirmLabel =
        if (pending != null) "Reintentar guardado" else "Guardar ficha"
    // Example: a loaded snapshot with identityChanged true and no review stays disabled even with
    // edits. A pending pair enables retry even when the draft matches current.
    val confirmEnabled = current != null &&
        !busy &&
        !conflict &&
        validationError == null &&
        (current?.identityChanged != true || identityReviewed) &&
        (hasChanges || pending != null)
    // Both the dialog's dismiss and its close path go through this, so unsaved work is never
    // dropped without asking.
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
            // The getters are read at click time rather than captured at composition, so busy and
            // pending reflect their latest values.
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
        // onReload reuses load, which replaces the draft and clears pending, conflict and review.
        // onNotice clears any error so that only one message shows.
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
            onNotice = { value -> error = ""; notice = value },
            onError = { value -> error = value },
        )
    }

    // Confirm clears the alert and then runs the stored action; dismissing or tapping outside only
    // clears it.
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

// Loads the snapshot for the client and resets the draft, pending save, conflict and review.
internal suspend fun loadClientBillingDetails(
    client: PassengerClient,
    busy: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setNotice: (String) -> Unit,
    onLoad: suspend () -> ClientBillingDetailsSnapshot,
    currentState: () -> ClientBillingDetailsSnapshot?,
    setCurrent: (ClientBillingDetailsSnapshot?) -> Unit,
    setDraft: (ClientBillingDetails) -> Unit,
    setPending: (Pair<ClientBillingDetailsSnapshot, ClientBillingDetails?>?) -> Unit,
    setConflict: (Boolean) -> Unit,
    setIdentityReviewed: (Boolean) -> Unit,
) {
    // Messages are cleared before loading so a stale error or notice does not sit beside the fresh
    // snapshot.
    busy(true); setError(""); setNotice("")
    try {
        // onLoad runs on the IO dispatcher; the state setters below run back in the caller's
        // context.
        val loaded = withContext(Dispatchers.IO) { onLoad() }
        // A snapshot for another client is rejected through the catch below. Its message is shown,
        // and current and draft keep their previous values.
        if (loaded.clientId != client.id) {
            throw IllegalArgumentException("La ficha no corresponde al cliente seleccionado.")
        }
        // The snapshot is stored unmodified, so a prefilled address shows as a change against it.
        // Example: with a blank revision, an address of "  Calle Mayor 1 " is 16 characters with
        // no control characters, so the first field of the customer address becomes "Calle Mayor
        // 1". A 90-character address leaves the details as loaded.
        setCurrent(loaded)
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
        setDraft(loadedDraft)
        // Reset here after every successful load. The conflict flag is cleared nowhere else, and
        // identity review must be confirmed again for each loaded snapshot.
        setPending(null)
        setConflict(false)
        setIdentityReviewed(false)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine actually stops; the finally block still clears
        // busy.
        throw error
    } catch (failure: Exception) {
        // On failure nothing else changes, so a failed first load leaves current null and the form
        // locked until a reload.
        setError(failure.message ?: "No se pudo cargar la ficha. Inténtalo de nuevo.")
    } finally {
        // Runs on success, failure and cancellation alike, so the dialog never stays busy.
        busy(false)
    }
}

/**
 * Ignored while busy. With changes or a pending send, onDismiss is stored as the discard action so
 * the user confirms first; otherwise it dismisses at once.
 */
internal fun requestDismissClientBillingDetails(
    hasChanges: Boolean,
    onDismiss: () -> Unit,
    busy: Boolean,
    pending: Pair<ClientBillingDetailsSnapshot, ClientBillingDetails?>?,
    setDiscardAction: (() -> Unit) -> Unit,
) {
    if (busy) return
    if (hasChanges || pending != null) setDiscardAction(onDismiss) else onDismiss()
}

// Sends the draft (or retries the pending save with the same base and details). The server
// answers 409 when the revision or the client's tax id moved on: that locks the form until a
// reload. Any other failure keeps the save pending so it can be retried unchanged.
internal fun submitClientBillingDetails(
    validationError: String?,
    scope: CoroutineScope,
    currentState: () -> ClientBillingDetailsSnapshot?,
    setBusy: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setNotice: (String) -> Unit,
    setPending: (Pair<ClientBillingDetailsSnapshot, ClientBillingDetails?>?) -> Unit,
    busyState: () -> Boolean,
    pendingState: () -> Pair<ClientBillingDetailsSnapshot, ClientBillingDetails?>?,
    setConflict: (Boolean) -> Unit,
    identityReviewedState: () -> Boolean,
    setCurrent: (ClientBillingDetailsSnapshot?) -> Unit,
    draftState: () -> ClientBillingDetails,
    onSave: suspend (ClientBillingDetailsSnapshot, ClientBillingDetails?) -> ClientBillingDetailsSnapshot,
) {
    // This guard, read at call time, stops a second tap from starting another send while one is
    // running.
    if (busyState()) return
    // An invalid draft only shows its error; nothing is marked pending or sent.
    validationError?.let { setError(it); return }
    val base = currentState() ?: return
    // A snapshot whose identity changed cannot be saved until the user ticks the review, matching
    // the confirm button's rule.
    if (base.identityChanged && !identityReviewedState()) return
    // Example: the first send pairs current with the draft. If it fails with a non-409 error,
    // pending keeps that pair and the next call resends it unchanged.
    val operation = pendingState() ?: (base to draftState())
    // Pending is set before the coroutine starts, which also makes the form read-only during and
    // after a failed send.
    setPending(operation)
    setBusy(true); setError(""); setNotice("")
    scope.launch {
        try {
            // onSave receives the base snapshot it should compare against and runs on the IO
            // dispatcher.
            val saved = withContext(Dispatchers.IO) { onSave(operation.first, operation.second) }
            // The saved snapshot becomes the new comparison base; the draft is not replaced, so
            // hasChanges becomes false only if the saved details normalize to the draft.
            setCurrent(saved)
            setPending(null)
            setNotice("Ficha fiscal guardada.")
        } catch (error: CancellationException) {
            throw error
        } catch (failure: Exception) {
            if ((failure as? es.rentatec.decatransportes.api.DecaApiException)?.status == 409) {
                // Once pending is cleared and conflict is set, both editable and confirm stay
                // false until load runs again.
                setPending(null)
                setConflict(true)
            }
            // The server's message is preferred; the fallback text asks the user to retry.
            setError(failure.message ?: "No se pudo guardar la ficha. Reintenta el envío.")
        } finally {
            setBusy(false)
        }
    }
}

@Composable
internal fun discardConfirm(action: () -> Unit, clear: () -> Unit) {
    // The alert is cleared before the action runs, so it is already gone when onDismiss closes the
    // parent dialog.
    TextButton(onClick = { clear(); action() }) { Text("Descartar borrador") }
}

@Composable
internal fun discardDismiss(clear: () -> Unit) {
    OutlinedButton(onClick = clear) { Text("Seguir editando") }
}

@Composable
internal fun discardTitle() {
    Text("¿Descartar los cambios?")
}

/**
 * With a pending send the text warns that the last save is unconfirmed and that a reload will show
 * the server's state.
 */
@Composable
internal fun discardText(pending: Pair<ClientBillingDetailsSnapshot, ClientBillingDetails?>?) {
    Text(
        if (pending != null)
            "El último envío no está confirmado. Al volver a consultar verás el estado guardado en el servidor. El borrador de esta ventana se descartará."
        else
            "Hay cambios sin guardar en esta ventana. Puedes volver a la ficha o descartar este borrador."
    )
}

// Street, then postal code and city, then province and country, each pair in a row when wide.
@Composable
internal fun ClientBillingAddressFields(
    address: ClientBillingAddress,
    editable: Boolean,
    onChange: (ClientBillingAddress) -> Unit
) {
    // The handler is remembered per address and onChange, so each edit builds a copy from the
    // latest address rather than a stale one.
    PremiumTextField(
        address.street,
        remember(address, onChange) {
            { value: String -> onChange(address.copy(street = value)) }
        },
        "Calle y número",
        Modifier.fillMaxWidth(),
        enabled = editable
    )

    // BoxWithConstraints supplies maxWidth, which the content uses to choose between a row and a
    // column.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        ClientBillingAddressFieldsContent(address, onChange, editable)
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        ClientBillingAddressRegionContent(address, onChange, editable)
    }
}

// Fila postal + ciudad que se coloca en paralelo cuando hay espacio disponible.
@Composable
private fun BoxWithConstraintsScope.ClientBillingAddressFieldsContent(
    address: ClientBillingAddress,
    onChange: (ClientBillingAddress) -> Unit,
    enabled: Boolean
) {
    // En ancho amplio ponemos CP y poblacion en la misma fila.
    if (maxWidth >= 420.dp) {
        // At 420 dp or wider the widths split 1:2, so the postal code takes a third and the city
        // two thirds.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            PremiumTextField(
                value = address.postalCode,
                onValueChange = { onChange(address.copy(postalCode = it)) },
                label = "Código postal",
                modifier = Modifier.weight(1f),
                enabled = enabled
            )
            PremiumTextField(
                value = address.city,
                onValueChange = { onChange(address.copy(city = it)) },
                label = "Población",
                modifier = Modifier.weight(2f),
                enabled = enabled
            )
        }
    } else {
        // En pantallas estrechas los campos se apilan.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PremiumTextField(
                value = address.postalCode,
                onValueChange = { onChange(address.copy(postalCode = it)) },
                label = "Código postal",
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled
            )
            PremiumTextField(
                value = address.city,
                onValueChange = { onChange(address.copy(city = it)) },
                label = "Población",
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled
            )
        }
    }
}

// Province and country: a row when wide enough, otherwise a column.
@Composable
private fun BoxWithConstraintsScope.ClientBillingAddressRegionContent(
    address: ClientBillingAddress,
    onChange: (ClientBillingAddress) -> Unit,
    editable: Boolean
) {
    run {
        // Same 420 dp threshold as the postal row; here the province takes two thirds and the
        // country a third.
        val wide = maxWidth >= 420.dp
        if (wide) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PremiumTextField(
                    address.province,
                    remember(onChange, address) { { value: String -> onChange(address.copy(province = value)) } },
                    "Provincia",
                    Modifier.weight(2f),
                    enabled = editable
                )
                PremiumTextField(
                    address.countryCode,
                    remember(onChange, address) { { value: String -> onChange(address.copy(countryCode = value)) } },
                    "País (ESP)",
                    Modifier.weight(1f),
                    enabled = editable
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PremiumTextField(
                    address.province,
                    remember(onChange, address) { { value: String -> onChange(address.copy(province = value)) } },
                    "Provincia",
                    Modifier.fillMaxWidth(),
                    enabled = editable
                )
                PremiumTextField(
                    address.countryCode,
                    remember(onChange, address) { { value: String -> onChange(address.copy(countryCode = value)) } },
                    "País (ESP)",
                    Modifier.fillMaxWidth(),
                    enabled = editable
                )
            }
        }
    }
}

/**
 * Unpacks the pair into onSave's two arguments; in this signature the base snapshot may be null
 * but the details may not.
 */
private suspend fun saveBillingDetails(
    onSave: suspend (
        ClientBillingDetailsSnapshot?,
        ClientBillingDetails,
    ) -> ClientBillingDetailsSnapshot,
    operation: Pair<ClientBillingDetailsSnapshot?, ClientBillingDetails>,
) = onSave(operation.first, operation.second)
