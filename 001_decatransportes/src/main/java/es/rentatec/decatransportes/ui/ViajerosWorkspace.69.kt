/*
 * Fills a lazy list for the documents panel: one empty-state item when nothing passes the filters,
 * then one row per filtered document, then a load-more button. The full docs list only picks the
 * empty-state wording. Filter states come in as MutableState so the empty-state action can reset
 * them in place, and row callbacks plus qrFor go unchanged to DocumentItem.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.DecaDocument

// List content of the documents panel (empty state, document rows, load-more button)
// and a small setter for the actions flag. Declared elsewhere in this file:
//   private fun setSearchQuery(search: MutableState<String>, s: String)
//   private fun setStatusFilter(statusFilter: MutableState<String>, s: String)
//   private fun setPeriod(period: MutableState<String>, s: String)
private fun setActionsVisible(actions: MutableState<Boolean>, visible: Boolean) { actions.value = visible }

fun LazyListScope.documentsListContent(
    filtered: List<DecaDocument>,
    docs: List<DecaDocument>,
    search: MutableState<String>,
    statusFilter: MutableState<String>,
    period: MutableState<String>,
    onOpenPdf: (DecaDocument) -> Unit,
    canCreateDocuments: Boolean,
    onRepeatTrip: (DecaDocument) -> Unit,
    onRevisionSettlementOnly: (DecaDocument) -> Unit,
    onRevision: (DecaDocument) -> Unit,
    qrFor: MutableState<DecaDocument?>,
    loadingMore: Boolean,
    onLoadMore: () -> Unit
) {
    // This check adds an item but does not return early, so the items call and button below still
    // run. With 5 docs and 0 filtered, the title reads "No hay hojas con estos filtros".
    if (filtered.isEmpty()) {
        item {
            ErpEmptyState(
                title = if (docs.isEmpty()) "Tu archivo de rutas empieza aquí" else "No hay hojas con estos filtros",
                message = if (docs.isEmpty()) "Las hojas recibidas o creadas aparecerán en este panel, con su PDF y control de versiones." else "Busca otra matrícula o restablece los filtros para ver las hojas cargadas.",
                modifier = Modifier.fillMaxWidth(),
                actionLabel = if (docs.isEmpty()) "" else "Restablecer filtros"
            ) {
                // The reset writes "" to search and "all" to the status and period states, which
                // the caller owns.
                setSearchQuery(search, "")
                setStatusFilter(statusFilter, "all")
                setPeriod(period, "all")
            }
        }
    }

    // Rows are keyed by doc.id, so ids in filtered must be unique, because Compose lazy lists
    // reject duplicate keys.
    items(
        filtered,
        key = { doc -> doc.id }
    ) { doc ->
        DocumentItem(
            doc = doc,
            onOpenPdf = onOpenPdf,
            canCreateDocuments = canCreateDocuments,
            onRepeatTrip = onRepeatTrip,
            onRevisionSettlementOnly = onRevisionSettlementOnly,
            onRevision = onRevision,
            qrFor = qrFor
        )
    }

    // The button is always appended, even after the empty state, and stays disabled while
    // loadingMore so onLoadMore cannot fire again during a load.
    item {
        OutlinedButton(
            onClick = onLoadMore,
            modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
            enabled = !loadingMore
        ) {
            Text(if (loadingMore) "Cargando hojas…" else "Cargar más hojas", fontSize = 12.sp)
        }
    }
}
