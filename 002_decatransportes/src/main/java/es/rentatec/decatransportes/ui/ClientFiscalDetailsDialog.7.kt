/*
 * Shows a modal where a client's billing details are loaded, edited and saved. On first
 * composition it fetches a snapshot through onOpen and copies its details into an editable draft;
 * "Guardar ficha" sends the draft through onSave. Compose state holders track loading, saving,
 * errors, a success notice, a remote conflict, identity review and an unconfirmed save, and the
 * modal body branches on them. An unconfirmed save is kept as a pending pair of base snapshot and
 * normalized details, and retries reuse it until the server confirms or returns a structured
 * rejection.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import es.rentatec.decatransportes.api.ClientBillingDetails
import es.rentatec.decatransportes.api.ClientBillingDetailsSnapshot
import es.rentatec.decatransportes.api.DecaApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both callbacks run on Dispatchers.IO inside coroutines, so they may block without freezing the
 * UI thread.
 */
@Composable
private fun ClientBillingDetailsDialog(
    state: ClientBillingDetailsDialogState,
    onDismiss: () -> Unit,
    onOpen: suspend () -> ClientBillingDetailsSnapshot,
    onSave: suspend (ClientBillingDetailsSnapshot, ClientBillingDetails) -> ClientBillingDetailsSnapshot,
) {
    // This scope is tied to the composition, so a running save or reopen is cancelled when the
    // dialog leaves it.
    val scope = rememberCoroutineScope()
    val scrollState = androidx.compose.foundation.rememberScrollState()
    // Stays null until the first load succeeds; while it is null the form and the save button are
    // not shown.
    val current = remember {
        mutableStateOf<ClientBillingDetailsSnapshot?>(null)
    }
    val draft = remember {
        mutableStateOf(ClientBillingDetails())
    }
    val loading = remember {
        mutableStateOf(false)
    }
    val loadError = remember {
        mutableStateOf("")
    }
    val saveError = remember {
        mutableStateOf("")
    }
    val notice = remember {
        mutableStateOf("")
    }
    val busy = remember {
        mutableStateOf(false)
    }
    val remoteConflict = remember {
        mutableStateOf(false)
    }
    val identityReviewed = remember {
        mutableStateOf(false)
    }
    // Holds the base snapshot and normalized details of a save not yet confirmed. It is cleared on
    // success, on a structured rejection and when the snapshot is reopened.
    val pending = remember {
        mutableStateOf<Pair<ClientBillingDetailsSnapshot, ClientBillingDetails>?>(null)
    }
    // True while a load or a save is running. In that case the close action is disabled and the
    // modal's own dismissal does nothing.
    val canDismiss = loading.value || busy.value
    // Editing needs a loaded snapshot, no load in progress and no unresolved remote conflict.
    val editable = current.value != null && !loading.value && !remoteConflict.value

    // Keyed on Unit, so the initial load runs once each time the dialog enters the composition.
    LaunchedEffect(Unit) {
        loading.value = true
        try {
            val opened = withContext(kotlinx.coroutines.Dispatchers.IO) {
                onOpen()
            }
            current.value = opened
            draft.value = opened.details
        } catch (error: Exception) {
            // Cancellation is rethrown so that leaving the composition is not reported as a load
            // failure.
            if (error is CancellationException) throw error
            loadError.value = error.message
                ?: "No se pudo refrescar la ficha. Reintenta desde Ventas."
        } finally {
            loading.value = false
        }
    }

    // A retry after an unconfirmed save resends the same pending payload instead of the current draft.
    fun submit(validation: String?) {
        // Without a snapshot there is no base version to save against.
        val value = current.value ?: return
        // If the snapshot reports an identity change, the review checkbox must be ticked first. A
        // non-null validation summary also blocks the save, and so does a save already in flight.
        if (!busy.value && validation == null && !remoteConflict.value &&
            (!value.identityChanged || identityReviewed.value)
        ) {
            // An existing pending pair wins over the draft. Example: a save fails with a network
            // error, the user edits the name, then retries; the earlier pair is sent and the new
            // name is not.
            val operation = pending.value ?: (value to draft.value.normalized()).also {
                pending.value = it
            }
            busy.value = true
            saveError.value = ""
            notice.value = ""
            scope.launch {
                try {
                    val saved = withContext(kotlinx.coroutines.Dispatchers.IO) {
                        onSave(operation.first, operation.second)
                    }
                    // The server's result becomes the new base snapshot and draft, so the next
                    // save builds on the confirmed version.
                    current.value = saved
                    draft.value = saved.details
                    pending.value = null
                    // The review is reset after each confirmed save, so a later identity change
                    // must be reviewed again.
                    identityReviewed.value = false
                    notice.value =
                        "Ficha guardada. Puedes consultarla y copiarla al preparar los datos de una factura."
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    saveError.value = error.message
                        ?: "No se pudo confirmar el guardado. Reintenta el mismo envío."
                    // On a structured rejection the pending pair is dropped, so the next save uses
                    // the current draft. Only the three listed codes lock editing as a conflict.
                    // Other errors keep the pair, so a retry resends the same payload.
                    if (error is DecaApiException && error.structuredRejection) {
                        pending.value = null
                        remoteConflict.value =
                            error.code in setOf(
                                "client_details_conflict",
                                "client_identity_changed",
                                "client_not_found"
                            )
                    }
                } finally {
                    // Runs on success and on failure, which re-enables the save button and
                    // dismissal.
                    busy.value = false
                }
            }
        }
    }

    // Dismissal is swapped for a no-op under the same load-or-save condition that disables
    // "Cerrar".
    PlatformModal(
        title = "Datos fiscales de cliente",
        onDismiss = if (loading.value || busy.value) ({}) else onDismiss,
        instructions = "Nombre o razón social, identificador fiscal y domicilio fiscal son " +
            "obligatorios. Datos electrónicos se exigen únicamente cuando la operación " +
            "pertenece a un área obligada por Verifactu. Pulsa un campo para editarlo; " +
            "el teclado numérico, el de correo y la función Siguiente se activan " +
            "automáticamente según el dato.",
        bodyVerticalScroll = scrollState,
        keepPlatformActionsForTest = true,
        cancel = {
            PlatformDialogAction(
                text = "Cerrar",
                onClick = onDismiss,
                enabled = !canDismiss,
            )
        },
    ) {
        // Only the first matching branch is shown, so a running load hides any load error. The
        // third branch therefore appears while a save is in flight.
        when {
            loading.value -> {
                PlatformStateMessage(
                    text = "Abriendo ficha guardada",
                    tone = PlatformNoticeTone.Info,
                    busy = true,
                )
            }
            loadError.value.isNotBlank() -> {
                PlatformStateMessage(
                    text = loadError.value,
                    tone = PlatformNoticeTone.Warning,
                    liveRegion = PlatformAccessibility.LiveRegion.Polite,
                )
            }
            canDismiss -> {
                PlatformStateMessage(
                    text = if (loading.value) {
                        "La ficha está cargándose; espera a que concluya antes de cerrar."
                    } else {
                        "Enviando la ficha al servidor. El cierre se reactivará al recibir una respuesta."
                    },
                    tone = PlatformNoticeTone.Info,
                    busy = true,
                )
            }
        }
        if (notice.value.isNotBlank()) {
            PlatformStateMessage(notice.value, PlatformNoticeTone.Success)
        }
        if (saveError.value.isNotBlank()) {
            PlatformStateMessage(
                text = saveError.value,
                tone = PlatformNoticeTone.Error,
                liveRegion = PlatformAccessibility.LiveRegion.Polite,
            )
            // The reopen action is offered only together with a save error that set the conflict
            // flag.
            if (remoteConflict.value) {
                PlatformDialogAction("Reabrir ficha") {
                    // State is reset before reloading. Setting loading hides the form's
                    // editability and blocks dismissal until the fetch ends.
                    loading.value = true
                    notice.value = ""
                    loadError.value = ""
                    remoteConflict.value = false
                    identityReviewed.value = false
                    pending.value = null
                    scope.launch {
                        try {
                            val opened = withContext(kotlinx.coroutines.Dispatchers.IO) {
                                onOpen()
                            }
                            current.value = opened
                            draft.value = opened.details
                            // The save error is cleared only after a successful reload; if the
                            // reload fails, both the save error and the load error stay visible.
                            saveError.value = ""
                        } catch (error: Exception) {
                            loadError.value = error.message
                                ?: "No se pudo refrescar la ficha. Reintenta desde Ventas."
                        } finally {
                            loading.value = false
                        }
                    }
                }
            }
        }
        current.value?.let { snapshot ->
            if (pending.value != null && (loading.value || busy.value)) {
                PlatformStateMessage(
                    text = "Un envío está pendiente de confirmación. " +
                        "Lo guardarás con los mismos datos probados.",
                    tone = PlatformNoticeTone.Info,
                    busy = busy.value,
                )
            }
            if (remoteConflict.value) {
                PlatformStateMessage(
                    text = "Cierra sin aplicar o reabre la ficha antes de volver a editarla.",
                    tone = PlatformNoticeTone.Warning,
                    liveRegion = PlatformAccessibility.LiveRegion.Polite,
                )
            }
            // When the snapshot reports an identity change, a warning and a review checkbox
            // appear. Ticking the box unlocks the save in submit.
            if (snapshot.identityChanged) {
                PlatformStateMessage(
                    text = "Se cambia o retira la identidad fiscal guardada. " +
                        "Confirma después el primer guardado que enviarás.",
                    tone = PlatformNoticeTone.Warning,
                )
                InlineCheckboxField(
                    checked = identityReviewed.value,
                    enabled = editable,
                    label = "He revisado el cambio del identificador fiscal",
                    description = "Las facturas ya recibidas conservan su destinatario original.",
                ) { identityReviewed.value = it }
            }
            PlatformDetailSection(
                title = "Destinatario para facturación",
                description = "Este es el titular con el que podrás preparar futuros " +
                    "documentos; el billete sigue identificando a la persona viajera.",
            ) {
                // Editing clears the save error only when no pending pair exists, so a retry
                // prompt is not lost on the next keystroke.
                ClientBillingDetailsForm(
                    value = draft.value,
                    enabled = editable,
                    requireReview = true,
                    onValueChange = {
                        draft.value = it
                        if (pending.value == null) saveError.value = ""
                    },
                )
                // Validation depends on whether the stored snapshot requires electronic invoicing,
                // not on the draft.
                val errors = draft.value.fieldErrors(
                    snapshot.details.requiresElectronicInvoicing
                )
                // Groups are checked in priority order: legal, identity document, name, electronic
                // target, address. Example: errors on legalName and postalCode yield only the name
                // message.
                val summary = when {
                    errors.any { it.field == "legal" } ->
                        "Debes aceptar el tratamiento de los datos declarados."
                    errors.any {
                        it.field in setOf(
                            "identityType",
                            "countryCode",
                            "identityNumber"
                        )
                    } ->
                        "Revisa el tipo, país o número del documento fiscal."
                    errors.any { it.field == "legalName" } ->
                        "Revisa el nombre o razón social."
                    errors.any { it.field == "electronicTarget" } ->
                        "ConsVerifactu requiere un destino electrónico."
                    errors.any {
                        it.field in setOf(
                            "addressLine1",
                            "postalCode",
                            "municipality",
                            "province",
                            "country"
                        )
                    } ->
                        "La dirección no está completa. Aún no sabemos cuál falta; " +
                            "pulsa Guardar ficha y te llevaremos a su primer cuadro."
                    else -> null
                }
                summary?.let { PlatformStateMessage(it, PlatformNoticeTone.Warning) }
                // The summary is passed as the validation, so any non-null summary makes submit
                // return without sending.
                PlatformDialogAction(
                    text = "Guardar ficha",
                    onClick = { submit(summary) },
                    enabled = editable && !busy.value,
                )
            }
        }
    }
}
