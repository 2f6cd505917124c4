package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.ClientBillingDetails
import es.rentatec.decatransportes.api.ClientBillingDetailsSnapshot
import es.rentatec.decatransportes.api.clientBillingSummary
import es.rentatec.decatransportes.model.PassengerClient
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope

@Composable
private fun FlowRowScope.ClientBillingDetailsFlowRow(
    loaded: ClientBillingDetailsSnapshot,
    draft: MutableState<ClientBillingDetails>,
    notice: MutableState<String>,
    error: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onLoad: (ClientBillingDetailsSnapshot) -> Unit,
    client: PassengerClient,
    current: MutableState<ClientBillingDetailsSnapshot>,
    pending: MutableState<Pair<ClientBillingDetailsSnapshot, ClientBillingDetails>?>,
    conflict: MutableState<Boolean>,
    identityReviewed: MutableState<Boolean>,
    dirty: Boolean,
    discardAction: MutableState<(() -> Unit)?>
) {
    OutlinedButton(
        onClick = {
            // Copies the billing summary to the desktop system clipboard
            val result = runCatching {
                // Any AWT clipboard failure, such as no display or a clipboard held by another
                // app, is caught here and reported instead of thrown.
                Toolkit.getDefaultToolkit().systemClipboard
                    .setContents(StringSelection(clientBillingSummary(loaded, draft.value)), null)
            }
            if (result.isSuccess) {
                // Success and failure are exclusive, so exactly one of notice or error is set per
                // click.
                notice.value = "Datos copiados al portapapeles. Puedes pegarlos para consultarlos mientras preparas la factura."
            }
            result.exceptionOrNull()?.let {
                error.value = "No se pudo copiar. Abre Resumen y selecciona el texto para copiarlo."
            }
        },
        enabled = !busy.value
    ) {
        Icon(Icons.Default.ContentCopy, null)
        Spacer(Modifier.width(8.dp))
        Text("Copiar")
    }
    // Disabled while busy, like Copiar, so a second save cannot start while one is still running.
    TextButton(
        onClick = {
            saveClientBillingDetails(dirty, scope, client, busy, error, notice, onLoad, current, draft, pending, conflict, identityReviewed, discardAction)
        },
        enabled = !busy.value
    ) {
        Icon(Icons.Default.Save, null)
        Spacer(Modifier.width(8.dp))
        Text("Guardar datos fiscales")
    }
}

@Composable
private fun DiscardAction(
    discardAction: MutableState<(() -> Unit)?>,
    action: () -> Unit
) {
    // Not gated by busy, so the draft can be discarded even during a save.
    TextButton(
        onClick = {
            discardDraftAndRun(action, discardAction)
        },
        enabled = true
    ) {
        Icon(Icons.Default.Block, null)
        Spacer(Modifier.width(8.dp))
        Text("Descartar borrador")
    }
}

@Composable
private fun CancelDiscardAction(
    discardAction: MutableState<(() -> Unit)?>
) {
    // Only drops the queued action; the draft and its unsaved edits stay as they are.
    OutlinedButton(
        onClick = { discardAction.value = null }
    ) {
        Icon(Icons.Default.ArrowBack, null)
        Spacer(Modifier.width(8.dp))
        Text("Seguir editando")
    }
}

@Composable
private fun DiscardNotice(pending: MutableState<Pair<ClientBillingDetailsSnapshot, ClientBillingDetails>?>) {
    // A non-null pending means a save was sent but its result never confirmed, so the server state
    // is unknown.
    Text(
        if (pending.value != null)
            "El último envío no está confirmado. Al volver a consultar verás el estado guardado en el servidor. El borrador de esta ventana se descartará."
        else
            "Hay cambios sin guardar en esta ventana. Puedes volver a la ficha o descartar este borrador."
    )
}

private fun discardDraftAndRun(
    action: () -> Unit,
    discardAction: MutableState<(() -> Unit)?>
) {
    // Cleared before running the action, so an action that sets a new discard request keeps it
    // instead of having it wiped afterwards.
    discardAction.value = null
    action()
}
