/*
 * Shows the DeCA route-sheet archive as a filterable list with a search field, status chips, a
 * period menu, a sync status line, a load-more button and a QR dialog. The incoming documents are
 * first made unique by id, then narrowed by the focused id, status, date window and search text,
 * and sorted by highest id first. That one filtered list drives both the counter and the lazy
 * list. Filter and dialog state live in local remembered state, while loading, syncing and every
 * document action are delegated to the caller's callbacks.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.OperationsHubEngine
import java.time.LocalDate

/**
 * Only a focusedDocumentId above zero counts as a focus, so the default 0L means no focus.
 * onClearFocus defaults to a remembered no-op, so the banner's button still appears unless the
 * caller passes null explicitly.
 */
@Composable
internal fun ViajerosDocuments(
    docs: List<DecaDocument>,
    syncTime: String = "",
    syncError: Boolean = false,
    loadingMore: Boolean = false,
    onPdf: (DecaDocument) -> Unit,
    onRepeat: (DecaDocument) -> Unit,
    onRevision: (DecaDocument) -> Unit,
    onLoadMore: () -> Unit,
    focusedDocumentId: Long = 0L,
    onClearFocus: (() -> Unit)? = remember { {} },
    canCreate: Boolean = true,
    onNewStandalone: (() -> Unit)? = null,
) {
    // The filters are plain remembered strings. Period holds one of "all", "today", "week" or
    // "month", and status holds "all", "current" or "replaced". Any other value makes the period
    // check pass, and "all" makes the status check pass.
    var search by remember { mutableStateOf("") }
    var statusFilter by remember { mutableStateOf("all") }
    var period by remember { mutableStateOf("all") }
    // Holds the document whose QR dialog is open, with null meaning closed. The holder itself is
    // passed to each DocumentItem, and the dialog at the bottom of the screen reads and clears it.
    val qrDoc = remember { mutableStateOf<DecaDocument?>(null) }
    // Al llegar con una hoja enfocada se limpian los filtros para que no la oculten.
    LaunchedEffect(focusedDocumentId) {
        // Because the effect is keyed on the id, it runs when the focus changes, not on every
        // recomposition, so the user can change the filters again afterwards.
        if (focusedDocumentId > 0L) { search = ""; statusFilter = "all"; period = "all" }
    }
    // Read on every recomposition, so the date windows move forward if the screen stays open
    // across midnight.
    val today = LocalDate.now()
    // Keeps the first document for each id. The lazy list keys its items by id, and duplicate keys
    // are not allowed there. The "de N documentos" total also counts these unique documents.
    val uniqueDocs = docs.distinctBy { it.id }
    val filtered = uniqueDocs.filter { d ->
        val statusOk = statusFilter == "all" || (statusFilter == "current" && d.isCurrent) || (statusFilter == "replaced" && !d.isCurrent)
        // A standalone circuit spans its period start to period end, while any other sheet covers
        // a single day, so its end equals its service date. OperationsHubEngine.day can yield
        // null, which the period checks below handle.
        val date = OperationsHubEngine.day(if (d.standaloneCircuit) d.circuitPeriodStart else d.fechaServicio)
        val end = if (d.standaloneCircuit) OperationsHubEngine.day(d.circuitPeriodEnd) else date
        // A document passes when its range overlaps the window ending today: "week" is seven days
        // including today, "month" thirty. A date that cannot be read passes only under "all".
        val periodOk = when (period) {
            "today" -> date != null && end != null && !date.isAfter(today) && !end.isBefore(today)
            "week" -> date != null && end != null && !date.isAfter(today) && !end.isBefore(today.minusDays(6))
            "month" -> date != null && end != null && !date.isAfter(today) && !end.isBefore(today.minusDays(29))
            else -> true
        }
        (focusedDocumentId <= 0L || d.id == focusedDocumentId) && statusOk && periodOk && OperationsHubEngine.matches(search, listOf(d.id.toString(), d.matricula, d.empresaContratante, d.origen, d.destino, d.driverLabel, d.fechaServicio) + d.documentDrivers.map { it.dni })
    }.sortedByDescending { it.id }
    Column(Modifier.fillMaxSize()) {
        PageHeader("Centro de hojas DeCA", "Recepción y archivo de las hojas de ruta. Abre el PDF, muestra el QR o rectifica una hoja desde su menú.") {
            // The button is offered only when the caller supplies a handler, so passing null hides
            // creation of standalone sheets.
            if (onNewStandalone != null) OutlinedButton(onNewStandalone) { Text("Nueva hoja independiente") }
        }
        // The banner appears only while a positive focus id narrows the list.
        if (focusedDocumentId > 0L) WorkspaceFocusBanner("Hoja seleccionada desde la búsqueda", onClearFocus)
        Spacer(Modifier.height(10.dp))
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), Color.White, border = BorderStroke(1.dp, borderSoft)) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    search,
                    { search = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Búsqueda rápida", color = textMuted) },
                    placeholder = { Text("Número de DeCA, matrícula, DNI, empresa o ciudad", color = textMuted) },
                    leadingIcon = { Icon(Icons.Rounded.Search, null, tint = gold) },
                    trailingIcon = { if (search.isNotBlank()) TextButton({ search = "" }) { Text("Limpiar", color = gold, fontSize = 11.sp) } },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedBorderColor = borderSoft,
                        focusedBorderColor = gold,
                        unfocusedContainerColor = Color.White,
                        focusedContainerColor = Color.White,
                        cursorColor = gold,
                        focusedTextColor = textDark,
                        unfocusedTextColor = textDark,
                        focusedLabelColor = gold,
                        unfocusedLabelColor = textMuted
                    )
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Estado", color = textDark, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        HorseChip("Todas", statusFilter == "all", { statusFilter = "all" }, gold)
                        HorseChip("Válidas", statusFilter == "current", { statusFilter = "current" }, greenOk)
                        HorseChip("Sustituidas", statusFilter == "replaced", { statusFilter = "replaced" }, ember)
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Periodo", color = textDark, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Box(Modifier.weight(2f)) {
                        val opts = listOf("all" to "Todo", "today" to "Hoy", "week" to "7 días", "month" to "30 días")
                        var expanded by remember { mutableStateOf(false) }
                        OutlinedButton({ expanded = true }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, borderSoft), colors = ButtonDefaults.outlinedButtonColors(contentColor = textDark), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)) {
                            Text(opts.firstOrNull { it.first == period }?.second ?: "Todo", fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.weight(1f))
                            Icon(Icons.Rounded.ExpandMore, null, modifier = Modifier.size(16.dp))
                        }
                        DropdownMenu(expanded, { expanded = false }, containerColor = Color.White) {
                            opts.forEach { option -> DropdownMenuItem(text = { Text(option.second, color = textDark, fontSize = 12.sp) }, onClick = { period = option.first; expanded = false }) }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Compares the filtered count with the de-duplicated total, not with the raw
                    // input size. For example, five documents with one repeated id that match two
                    // filters show "2 de 4 documentos".
                    Text("${filtered.size} de ${uniqueDocs.size} documentos", color = textMuted, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (syncError) "No se pudo actualizar · datos conservados" else "Recepción automática cada 20 segundos",
                color = if (syncError) MaterialTheme.colorScheme.error else textMuted,
                fontSize = 11.sp,
                modifier = Modifier.weight(1f)
            )
            if (syncTime.isNotBlank()) Text("Última comprobación $syncTime", color = textMuted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        ScrollableLazyColumn(Modifier.weight(1f), 8.dp) {
            // An empty result shows one of two messages. It says no sheets exist yet only when the
            // input itself is empty, and otherwise says the filters exclude everything.
            if (filtered.isEmpty()) item {
                Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (docs.isEmpty()) "Todavía no hay hojas DeCA" else "Ninguna hoja coincide con los filtros", color = textMuted, fontSize = 12.sp)
                    // The reset button appears only when search, status or period differ from
                    // their defaults. It does not clear the focused id, which only the banner's
                    // callback can do.
                    if (search.isNotBlank() || statusFilter != "all" || period != "all") TextButton({ search = ""; statusFilter = "all"; period = "all" }) { Text("Quitar filtros", color = gold, fontSize = 11.sp) }
                }
            }
            // Keying by id lets each item keep its state when the list is re-sorted or filtered.
            // This depends on the de-duplication above.
            items(filtered, key = { it.id }) { document ->
                DocumentItem(document, onPdf, canCreate, onRepeat, onRevision, onRevision, qrDoc)
            }
            // The load-more row is shown whenever any document has been received, even if filters
            // hide all of them. It stays disabled while loadingMore is true, so repeated taps
            // during a load are ignored.
            if (docs.isNotEmpty()) item {
                TextButton(onLoadMore, Modifier.fillMaxWidth(), enabled = !loadingMore) { Text(if (loadingMore) "Cargando…" else "Cargar más", color = gold, fontSize = 11.sp) }
            }
        }
        // The dialog is drawn outside the list while qrDoc is non-null, and dismissing it sets
        // qrDoc back to null.
        qrDoc.value?.let { document -> QrDialog("QR · DeCA #${document.id}", document.pdfUrl) { qrDoc.value = null } }
    }
}

/**
 * File-local aliases give the "current" and "replaced" chips their colours.
 */
private val greenOk = VultorGreen
private val ember = alertRed

/** A filter chip: filled in its colour while selected. */
@Composable
private fun HorseChip(label: String, selected: Boolean, onClick: () -> Unit, color: Color) {
    // Both the fill and the border take the chip colour while the chip is selected, with white
    // text for contrast. Unselected chips are white with the soft border and dark text.
    Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), color = if (selected) color else Color.White, border = BorderStroke(1.dp, if (selected) color else borderSoft)) {
        Text(label, Modifier.padding(horizontal = 10.dp, vertical = 5.dp), color = if (selected) Color.White else textDark, fontSize = 11.sp)
    }
}

/** The banner over a list narrowed to the item chosen in the search; the button shows the whole list again. */
@Composable
internal fun WorkspaceFocusBanner(text: String, onClearFocus: (() -> Unit)?) {
    Surface(Modifier.fillMaxWidth().padding(top = 8.dp), RoundedCornerShape(10.dp), softBlue) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f), color = brandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The button is omitted only when the callback is null.
            if (onClearFocus != null) TextButton(onClearFocus) { Text("Ver todas", fontSize = 12.sp) }
        }
    }
}
