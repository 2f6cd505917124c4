/*
 * Renders the passenger clients screen: a search-filtered client list that switches between a
 * stacked layout and a table, plus the client form and the delete confirmation. ViajerosClients
 * owns two nullable MutableState holders, editing and deleting, and hands them to
 * passengerClientItems, whose row actions and taps write the chosen client into them. A non-null
 * value in either holder makes the form dialog or the delete AlertDialog appear on the next
 * recomposition, and clearing it closes that dialog. ClientDialog edits a local draft copy and
 * runs the suspend onSave in a coroutine, closing the form only when the save returns normally.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Adds one lazy item per client. Taps and the Editar/Borrar actions do not open anything
 * themselves; they write into the caller's editing or deleting state, and the caller draws the
 * dialogs. compact selects the stacked layout, and wide adds the contact column to the table
 * layout.
 */
private fun LazyListScope.passengerClientItems(
    items: List<PassengerClient>,
    data: PassengerOpsData,
    compact: Boolean,
    editing: MutableState<PassengerClient?>,
    onNewServiceFor: (PassengerClient) -> Unit,
    onOpenBillingDetails: ((PassengerClient) -> Unit)?,
    deleting: MutableState<PassengerClient?>,
    wide: Boolean,
    actionsWidth: Dp,
) = items(items) { client ->
    // Services belonging to this client, matched by id or by name (case-insensitive).
    val count = data.services.count { it.clientId == client.id || it.clientName.equals(client.name, true) }
    // Narrow layout: fields are stacked and the actions sit in a FlowRow so they wrap instead of
    // being cut off.
    if (compact) {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable { editing.value = client }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(client.name, color = brandNavy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Blank tax ids show a placeholder, so a client with no tax id and 3 matching services
            // reads "NIF/CIF pendiente · 3 servicios".
            Text(listOf(client.taxId.ifBlank { "NIF/CIF pendiente" }, "$count servicios").joinToString(" · "), color = textMuted, fontSize = 12.sp)
            // Blank fields are dropped before joining, so a client with only a phone shows just
            // the phone and no stray separators.
            Text(listOf(client.contactName, client.phone, client.email).filter { it.isNotBlank() }.joinToString(" · "), color = textMuted, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                OpsRowAction("Servicio", { onNewServiceFor(client) })
                // The billing action appears only when the caller supplies that callback.
                onOpenBillingDetails?.let { OpsRowAction("Datos fiscales", { it(client) }) }
                OpsRowAction("Editar", { editing.value = client })
                OpsRowAction("Borrar", { deleting.value = client }, danger = true)
            }
        }
    } else {
        // Table row: the fixed widths (94, 61, actionsWidth) and weights (1.3, 1) here must match
        // the header row built in ViajerosClients, or the columns drift out of line.
        Row(Modifier.fillMaxWidth().heightIn(min = 46.dp).clickable { editing.value = client }, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1.3f).padding(horizontal = 7.dp, vertical = 5.dp)) {
                Text(client.name, color = brandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // When wide, contact and phone get their own column, so this line shows the email
                // instead of repeating them.
                Text(if (wide) client.email else listOf(client.contactName, client.phone).filter { it.isNotBlank() }.joinToString(" · "), color = textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            OpsCell(client.taxId.ifBlank { "Pendiente" }, Modifier.width(94.dp), bold = true)
            if (wide) Column(Modifier.weight(1f).padding(horizontal = 7.dp)) {
                Text(client.contactName, color = brandNavy, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(client.phone, color = textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            OpsCell(count.toString(), Modifier.width(61.dp), bold = true)
            Row(Modifier.width(actionsWidth), verticalAlignment = Alignment.Top) {
                OpsRowAction("Servicio", { onNewServiceFor(client) })
                onOpenBillingDetails?.let { OpsRowAction("Datos fiscales", { it(client) }) }
                OpsRowAction("Editar", { editing.value = client })
                OpsRowAction("Borrar", { deleting.value = client }, danger = true)
            }
        }
    }
    // The divider is drawn after every item in both layouts.
    HorizontalDivider(color = borderSoft)
}

/**
 * Clients screen («clients»): the searchable client list with its actions, the client form and the
 * delete confirmation. A save goes through onSave with one request id per opened form, so a retry
 * of the same form reuses the id the first attempt took.
 */
@Composable
fun ViajerosClients(
    data: PassengerOpsData,
    busy: Boolean,
    onSave: suspend (PassengerClient, String) -> PassengerClient,
    onDelete: (PassengerClient) -> Unit,
    onNewServiceFor: (PassengerClient) -> Unit,
    onOpenBillingDetails: ((PassengerClient) -> Unit)?,
) {
    // These are passed down as MutableState rather than plain values so that list rows can set
    // them.
    val editing = remember { mutableStateOf<PassengerClient?>(null) }
    val deleting = remember { mutableStateOf<PassengerClient?>(null) }
    var search by remember { mutableStateOf("") }
    // Recomputed on each recomposition. A blank search keeps every client, and otherwise the
    // trimmed text is matched case-insensitively against five fields, so " 600 " matches any
    // client whose phone contains "600".
    val filtered = data.clients.filter { client ->
        search.isBlank() || listOf(client.name, client.taxId, client.contactName, client.phone, client.email)
            .any { it.contains(search.trim(), ignoreCase = true) }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PageHeader("Clientes", "Agenda de clientes: contacto, origen y destino habituales y sus servicios.") {
            // A client with id 0 is the new-client case, and ClientDialog titles itself "Nuevo
            // cliente" because the id is not above 0.
            Button(onClick = { editing.value = PassengerClient(0L) }, enabled = !busy) { Text("Nuevo cliente") }
        }
        SearchField(search, { search = it }, "Buscar nombre, NIF/CIF, contacto o correo…", Modifier.fillMaxWidth())
        // Shows the matches against the full count, for example "3 / 10" when the search keeps 3
        // of 10 clients.
        CompactSummaryStrip(listOf("Mostrados" to "${filtered.size} / ${data.clients.size}"))
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Three layouts: below 700dp stacked, 700dp up to 1050dp a table without the contact
            // column, and 1050dp or more the full table. An 800dp width gives compact = false and
            // wide = false.
            val compact = maxWidth < 700.dp
            val wide = maxWidth >= 1050.dp
            val actionsWidth = 300.dp
            ScrollableLazyColumn(Modifier.fillMaxSize(), 0.dp) {
                // The header row is only needed for the two table layouts.
                if (!compact) item {
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        OpsCell("Cliente", Modifier.weight(1.3f), bold = true)
                        OpsCell("NIF/CIF", Modifier.width(94.dp), bold = true)
                        if (wide) OpsCell("Contacto", Modifier.weight(1f), bold = true)
                        OpsCell("Serv.", Modifier.width(61.dp), bold = true)
                        OpsCell("", Modifier.width(actionsWidth))
                    }
                }
                // The empty message tells "no clients at all" apart from "none match the search".
                if (filtered.isEmpty()) item {
                    Text(if (data.clients.isEmpty()) "Todavía no hay clientes." else "Ningún cliente coincide con la búsqueda.", color = textMuted)
                }
                passengerClientItems(filtered, data, compact, editing, onNewServiceFor, onOpenBillingDetails, deleting, wide, actionsWidth)
            }
        }
    }
    // ClientDialog's dismiss clears editing, which removes the dialog. A successful save calls
    // that same dismiss.
    editing.value?.let { client -> ClientDialog(client, onSave, onDismiss = { editing.value = null }) }
    // Both buttons clear deleting first, so the confirmation closes before onDelete runs. Confirm
    // is disabled while busy.
    deleting.value?.let { client ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Borrar cliente") },
            text = { Text("Se borrará ${client.name} de la agenda. Sus servicios conservan el nombre del cliente.") },
            confirmButton = { TextButton(onClick = { deleting.value = null; onDelete(client) }, enabled = !busy) { Text("Borrar", color = alertRed) } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancelar") } },
        )
    }
}

// Client form: the name is required; the dialog stays open with the reason when the save fails.
@Composable
private fun ClientDialog(client: PassengerClient, onSave: suspend (PassengerClient, String) -> PassengerClient, onDismiss: () -> Unit) {
    // Keyed to client, so retries in one open form reuse this id. Opening the form with a
    // different client object creates a new id.
    val requestId = remember(client) { UUID.randomUUID().toString() }
    // The draft starts as the given client and collects the edits. Nothing reaches the caller
    // until onSave.
    var draft by remember(client) { mutableStateOf(client) }
    // saving and failure are not keyed to client, unlike the draft and the request id.
    var saving by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Save needs a non-blank name and no save in progress. Dismissing is ignored while saving, so
    // the form cannot close in the middle of a request.
    PremiumFormDialog(
        title = if (client.id > 0L) "Editar cliente" else "Nuevo cliente",
        subtitle = "Los datos se guardan en la operativa de la empresa y se confirman con el servidor.",
        sectionTitle = "Clientes",
        saveLabel = "Guardar cliente",
        saveEnabled = draft.name.isNotBlank() && !saving,
        saving = saving,
        onSave = {
            scope.launch {
                saving = true
                // Clears the previous error so a retry starts without a stale message.
                failure = ""
                // Only the name is trimmed before sending. The other fields go as typed, and the
                // draft itself keeps the untrimmed name.
                runCatching { onSave(draft.copy(name = draft.name.trim()), requestId) }
                    .onSuccess { onDismiss() }
                    .onFailure { if (it is CancellationException) throw it; failure = it.message ?: "No se pudo guardar el cliente." }
                // Also runs after success, after onDismiss has already been requested.
                saving = false
            }
        },
        onDismiss = { if (!saving) onDismiss() },
    ) {
        // The last failure is shown above the fields until the next save attempt clears it.
        if (failure.isNotBlank()) Text(failure, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        // Each field replaces the draft with a copy that changes only its own property.
        PremiumTextField(draft.name, { draft = draft.copy(name = it) }, "Nombre o razón social *", Modifier.fillMaxWidth())
        PremiumTextField(draft.taxId, { draft = draft.copy(taxId = it) }, "NIF / CIF", Modifier.fillMaxWidth())
        PremiumTextField(draft.contactName, { draft = draft.copy(contactName = it) }, "Persona de contacto", Modifier.fillMaxWidth())
        PremiumTextField(draft.phone, { draft = draft.copy(phone = it) }, "Teléfono", Modifier.fillMaxWidth())
        PremiumTextField(draft.email, { draft = draft.copy(email = it) }, "Correo", Modifier.fillMaxWidth())
        PremiumTextField(draft.address, { draft = draft.copy(address = it) }, "Dirección", Modifier.fillMaxWidth())
        PremiumTextField(draft.defaultOrigin, { draft = draft.copy(defaultOrigin = it) }, "Origen habitual", Modifier.fillMaxWidth())
        PremiumTextField(draft.defaultDestination, { draft = draft.copy(defaultDestination = it) }, "Destino habitual", Modifier.fillMaxWidth())
        // The two notes fields are multi-line, while every other field is single-line.
        PremiumTextField(draft.billingNotes, { draft = draft.copy(billingNotes = it) }, "Notas de facturación", Modifier.fillMaxWidth(), singleLine = false)
        PremiumTextField(draft.notes, { draft = draft.copy(notes = it) }, "Notas", Modifier.fillMaxWidth(), singleLine = false)
    }
}
