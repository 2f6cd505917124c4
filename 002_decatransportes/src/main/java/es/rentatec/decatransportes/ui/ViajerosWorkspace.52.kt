/*
 * Emits the documents section of a lazy list from already filtered data: an empty-state card when
 * nothing matches, one keyed row per document, then a load-more button. Search text, filters and
 * the selected QR document live in caller-owned MutableState objects, which this code reads or
 * writes.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.DecaDocument

/**
 * The flag goes straight into the shared state, so anything reading actions.value recomposes with
 * the new value.
 */
fun viajerosDocumentsSetActions(actions: MutableState<Boolean>, visible: Boolean) {
    actions.value = visible
}

// Lazy list content of the documents section: empty state, document rows and load-more button.
private fun LazyListScope.viajerosDocumentsListContent(
    filtered: List<DecaDocument>,
    docs: List<DecaDocument>,
    search: MutableState<String>,
    statusFilter: MutableState<String>,
    period: MutableState<String>,
    onPdf: (DecaDocument) -> Unit,
    onRepeat: (DecaDocument) -> Unit,
    onRevision: (DecaDocument) -> Unit,
    qrDoc: MutableState<DecaDocument?>,
    loadingMore: Boolean,
    onLoadMore: () -> Unit,
) {
    // Emptiness is checked on the filtered list, but the wording depends on docs. With no
    // documents at all it shows a welcome message and no reset label; otherwise it offers
    // "Restablecer filtros".
    if (filtered.isEmpty()) {
        item {
            ErpEmptyState(
                if (docs.isEmpty()) "Tu archivo de rutas empieza aquí" else "No hay hojas con estos filtros",
                if (docs.isEmpty()) {
                    "Las hojas recibidas o creadas aparecerán en este panel, con su PDF y control de versiones."
                } else {
                    "Busca otra matrícula o restablece los filtros para ver las hojas cargadas."
                },
                Modifier.fillMaxWidth(),
                if (docs.isEmpty()) "" else "Restablecer filtros",
                remember {
                    {
                        // The reset clears the search text and sets both filters back to "all".
                        search.value = ""
                        statusFilter.value = "all"
                        period.value = "all"
                    }
                },
            )
        }
    }
    // Rows are keyed by id, so Compose keeps each row's state when the list changes; duplicate ids
    // make the lazy list throw.
    items(filtered, key = { it.id }) { document ->
        ViajerosDocumentsItem(
            document = document,
            onPdf = onPdf,
            onRepeat = onRepeat,
            onRevision = onRevision,
            onQr = { qrDoc.value = document },
        )
    }
    // The button is always appended, even below the empty state. It is disabled while loadingMore
    // is true, so repeated taps don't call onLoadMore again.
    item {
        OutlinedButton(
            onClick = onLoadMore,
            enabled = !loadingMore,
            modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
        ) {
            Text(
                text = if (loadingMore) "Cargando hojas…" else "Cargar más hojas",
                fontSize = 12.sp,
            )
        }
    }
}
