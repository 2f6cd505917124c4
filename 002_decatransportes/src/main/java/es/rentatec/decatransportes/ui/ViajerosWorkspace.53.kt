/*
 * Shows a searchable, filterable list header for documents: the incoming list is deduplicated by
 * document number, narrowed by a status chip, a free-text query and a period prefix, and the match
 * count is displayed beside the chips. Query, period and status live in remembered state, so every
 * edit recomposes and reruns the filter over the full list.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.DecaDocument

@Composable
private fun ViajerosDocuments(docs: List<DecaDocument>, syncTime: String, syncError: Boolean, loadingMore: Boolean, onPdf: (DecaDocument) -> Unit, onRepeat: (DecaDocument) -> Unit, onRevision: (DecaDocument) -> Unit, onLoadMore: () -> Unit, focusedDocumentId: Long = 0L, onClearFocus: () -> Unit = {}) {
    // Held with remember, so the values reset whenever this composable leaves the composition.
    var search by remember { mutableStateOf("") }
    // Must be one of the chip values declared below ("all", "current", "replaced"); any other
    // value matches nothing except "all".
    var statusFilter by remember { mutableStateOf("all") }
    var period by remember { mutableStateOf("") }
    var qrDoc by remember { mutableStateOf<DecaDocument?>(null) }

    // distinctBy keeps the first document for each number, and this deduplicated size is the
    // denominator of the count. All three filters must pass, and the period test is a prefix match
    // on documentDate, then updatedAt, so a document with neither date passes only when the period
    // is blank.
    val uniqueDocs = docs.distinctBy { it.documentNumber }
    // Filtra por estado, texto buscado y periodo
    val filtered = uniqueDocs.filter { doc ->
        (statusFilter == "all" ||
         (statusFilter == "current"  && doc.statusLabel() == "Vigente") ||
         (statusFilter == "replaced" && doc.statusLabel() == "Sustituido")) &&
        (search.isBlank() || run {
            // Both sides are uppercased, making the match case-insensitive, and null fields fail
            // through the == true check rather than throwing.
            val q = search.trim().uppercase()
            doc.documentNumber.uppercase().contains(q) ||
            (doc.serviceName?.uppercase()?.contains(q) == true) ||
            (doc.serviceCode?.uppercase()?.contains(q) == true) ||
            (doc.vehicleNumber?.uppercase()?.contains(q) == true) ||
            (doc.plate?.uppercase()?.contains(q) == true) ||
            (doc.counterpartDesc?.uppercase()?.contains(q) == true)
        }) &&
        (period.isBlank() || (doc.documentDate ?: doc.updatedAt ?: "").startsWith(period))
    }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At 620dp or wider the two fields sit side by side; narrower screens stack them.
            val wide = maxWidth >= 620.dp
            if (wide) Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Equal weights split the row's width evenly between search and period after the
                // 10dp gap.
                OutlinedTextField(search, { search = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Buscar") })
                OutlinedTextField(period, { period = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Periodo") })
            }
            else Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Buscar") })
                OutlinedTextField(period, { period = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Periodo") })
            }
        }
        // Chips de estado y conteo en una sola fila
    Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(6.dp), verticalAlignment=Alignment.CenterVertically) {
        // The first element of each pair is the value stored in statusFilter, and the second is
        // the visible label.
        listOf("all" to "Todas", "current" to "Vigentes", "replaced" to "Sustituidas").forEach { (value,label) ->
            FilterChip(selected=statusFilter==value, onClick={statusFilter=value}, label={Text(label)})
        }
        // The weighted spacer absorbs the leftover width, pushing the count to the right edge.
        Spacer(Modifier.weight(1f))
        // For example, 10 loaded documents with 3 matching renders "3 / 10 cargadas".
        Text("${filtered.size} / ${uniqueDocs.size} cargadas", color=TextMuted, fontSize=11.sp)
    }
    }
}

/**
 * The RowScope receiver means this can only be called inside a Row-scoped content lambda.
 */
@Composable private fun RowScope.PaymentButtonLabel(paymentReady: Boolean) {
    Text(if(paymentReady) "Gestionar facturación" else "Preparando pago…")
}
