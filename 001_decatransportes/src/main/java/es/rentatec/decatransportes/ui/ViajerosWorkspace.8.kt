/*
 * Shows the caller's DeCA documents as a searchable, filterable list, with a line about sync
 * state, paged loading and a QR dialog. The documents passed in are deduplicated by id, narrowed
 * by the focused id, status, date period and search text, then sorted by descending id. Each row's
 * card sends its actions back through the caller's callbacks. Search, filter and QR state live in
 * remembered mutable state in the composable. The filter controls sit in one row or in a 12-column
 * grid, depending on the device configuration and the available width.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.decaDetailText
import es.rentatec.decatransportes.util.OperationsHubEngine
import java.time.LocalDate

@Composable
fun ViajerosDocuments(
    docs: List<DecaDocument>,
    syncTime: String? = "",
    syncError: Boolean = false,
    loadingMore: Boolean = false,
    onPdf: (DecaDocument) -> Unit,
    onRepeat: (DecaDocument) -> Unit,
    onRevision: (DecaDocument) -> Unit,
    onLoadMore: () -> Unit,
    focusedDocumentId: Long = 0,
    onClearFocus: (() -> Unit)? = {},
    canCreate: Boolean = true,
    automaticRefresh: Boolean = true,
    onRevisionStandalone: ((DecaDocument) -> Unit)? = { _ -> }
) {
    // Free-text query, matched against the fields listed in the filter below; it starts empty and
    // is cleared by the empty-state actions.
    val search = remember { mutableStateOf("") }
    // Keys shared with the status dropdown: "all", "current" or "replaced". A value other than
    // these makes statusOk false for every document.
    val statusFilter = remember { mutableStateOf("all") }
    val period = remember { mutableStateOf("all") }
    // While this is non-null the QR dialog at the end of the column is shown; dismissing the
    // dialog sets it back to null.
    val qrDoc = remember { mutableStateOf<DecaDocument?>(null) }

    // Runs whenever focusedDocumentId changes. For a positive id it clears the search and both
    // filters so they cannot hide the focused document. When the id returns to zero the filters
    // stay cleared.
    LaunchedEffect(focusedDocumentId) {
        if (focusedDocumentId > 0) {
            search.value = ""
            statusFilter.value = "all"
            period.value = "all"
        }
    }

    // Read again on each recomposition and used as the reference day for every period window.
    val today = LocalDate.now()

    // distinctBy keeps the first document for each id. This keeps the "deca-<id>" keys of the lazy
    // list unique, because Compose does not accept duplicate keys.
    val filtered = docs.distinctBy { it.id }.filter { d ->
        val statusOk = statusFilter.value == "all" || (statusFilter.value == "current" && d.isCurrent) || (statusFilter.value == "replaced" && !d.isCurrent)
        // A standalone circuit covers a range from circuitPeriodStart to circuitPeriodEnd. Any
        // other document covers a single day, so its start and end are both fechaServicio.
        val date = OperationsHubEngine.day(if (d.standaloneCircuit) d.circuitPeriodStart else d.fechaServicio)
        val end = if (d.standaloneCircuit) OperationsHubEngine.day(d.circuitPeriodEnd) else date
        val hasExplicitFocus = focusedDocumentId > 0L
        // A positive focus id narrows the list to that single document, and the other filters are
        // still applied to it.
        val idOk = !hasExplicitFocus || d.id == focusedDocumentId
        // Each period is an overlap test between the document's range and a rolling window that
        // ends today. For example, with "week", a circuit running from 10 days ago to 3 days ago
        // passes, because its start is not after today and its end is within today minus 6. One
        // that ended 8 days ago is hidden. A start date in the future fails every period except
        // "all".
        val periodOk = when (period.value) {
            "today" -> date <= today && end >= today
            "week" -> date <= today && end >= today.minusDays(6)
            "month" -> date <= today && end >= today.minusDays(29)
            else -> true
        }
        // Besides the id, plate, company, origin, destination, driver label and service date, the
        // search also runs over the DNI of each document driver.
        idOk && statusOk && periodOk && OperationsHubEngine.matches(search.value, listOf(d.id.toString(), d.matricula, d.empresaContratante, d.origen, d.destino, d.driverLabel, d.fechaServicio) + d.documentDrivers.map { it.dni })
    }.sortedByDescending { it.id }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PageHeader("Centro de hojas DeCA", "Recepción y archivo de las hojas de ruta. Abre el PDF, muestra el QR o rectifica una hoja desde su menú.")
        // Shown only while a document is focused; onClearFocus is passed through unchanged and may
        // be null.
        if (focusedDocumentId > 0L) WorkspaceFocusBanner("Hoja seleccionada desde la búsqueda", onClearFocus)
        Spacer(Modifier.height(10.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, BorderSoft)) {
            androidx.compose.foundation.layout.BoxWithConstraints {
                val cfg = LocalConfiguration.current
                // wideScreen depends on the device configuration, not on this box. compactLayout
                // below uses the box's own maxWidth, so the two can disagree, for example in a
                // narrow pane on a wide device.
                val wideScreen = cfg.screenWidthDp >= 1100 || cfg.smallestScreenWidthDp >= 600
                val spacing = 10.dp
                val compactLayout = maxWidth < 560.dp

                Column(
                    modifier = Modifier.fillMaxWidth().then(if (!wideScreen) PageLayout.responsivePadding() else Modifier.padding(PageLayout.wideHorizontal, 16.dp, PageLayout.wideHorizontal, 16.dp)),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Defined once so both layouts bind the same search state. Its width is capped
                    // at 440 dp in the wide row and fills the width otherwise.
                    val searchField: @Composable () -> Unit = {
                        SearchField(
                            value = search.value,
                            onValueChange = { search.value = it },
                            placeholder = "Buscar por nº, empresa, conductor…",
                            modifier = if (wideScreen) Modifier.widthIn(max = 440.dp) else Modifier.fillMaxWidth()
                        )
                    }

                    // Wide screens place the search field and both dropdowns in a single row,
                    // left-aligned.
                    if (wideScreen) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            searchField()
                            Spacer(Modifier.width(10.dp))
                            Dropdown(
                                "",
                                statusFilter.value,
                                listOf("all" to "Todas", "current" to "Vigentes", "replaced" to "Sustituidas"),
                                modifier = Modifier.widthIn(min = 360.dp, max = 430.dp),
                                onSelect = { statusFilter.value = it }
                            )
                            Spacer(Modifier.width(10.dp))
                            Dropdown(
                                "",
                                period.value,
                                listOf("all" to "Todos", "month" to "Este mes", "week" to "Esta semana", "today" to "Hoy"),
                                modifier = Modifier.widthIn(min = 360.dp, max = 430.dp),
                                onSelect = { period.value = it }
                            )
                        }
                    } else {
                        // On a 12-column grid, the compact layout gives the search a full row and
                        // each dropdown half a row (6 + 6). Otherwise all three controls share one
                        // row in thirds (4 + 4 + 4).
                        FormGridCompat(columns = 12, horizontalSpacing = spacing, verticalSpacing = spacing) {
                            Box(
                                Modifier.gridVisibility(visible = true).fillMaxWidth().gridSpan(if (compactLayout) 12 else 4)
                            ) {
                                searchField()
                            }
                            Box(Modifier.gridVisibility(visible = true).fillMaxWidth().gridSpan(if (compactLayout) 6 else 4)) {
                                Dropdown(
                                    "",
                                    statusFilter.value,
                                    listOf("all" to "Todas", "current" to "Vigentes", "replaced" to "Sustituidas"),
                                    modifier = Modifier.widthIn(min = 360.dp, max = 430.dp),
                                    onSelect = { statusFilter.value = it }
                                )
                            }
                            Box(Modifier.gridVisibility(visible = true).fillMaxWidth().gridSpan(if (compactLayout) 6 else 4)) {
                                Dropdown(
                                    "",
                                    period.value,
                                    listOf("all" to "Todos", "month" to "Este mes", "week" to "Esta semana", "today" to "Hoy"),
                                    modifier = Modifier.widthIn(min = 360.dp, max = 430.dp),
                                    onSelect = { period.value = it }
                                )
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Estado de la recepción de hojas en esta vista.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The error message takes priority over the refresh-mode message; only the error is
            // drawn in the theme's error colour.
            Text(
                if (syncError) "No se pudo actualizar · datos conservados" else if (automaticRefresh) "Recepción automática cada 20 segundos" else "Usa Actualizar estado para comprobar nuevas hojas",
                Modifier.weight(1f),
                color = if (syncError) MaterialTheme.colorScheme.error else TextMuted,
                fontSize = 11.sp
            )
            // isNullOrBlank covers both the default empty string and null, so the timestamp
            // appears only once a real value is passed.
            if (!syncTime.isNullOrBlank()) Text("Última comprobación $syncTime", color = TextMuted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        // weight(1f) lets the list take whatever height is left below the header, the filters and
        // the status row.
        ScrollableLazyColumn(Modifier.weight(1f), 8.dp) {
            if (filtered.isEmpty()) item {
                // The "no matches" state appears only when documents exist and at least one filter
                // or search is active. With no documents at all the second state is shown, even if
                // filters are set. Both actions only reset the three filter states.
                val hasFilters = docs.isNotEmpty() && (search.value.isNotBlank() || statusFilter.value != "all" || period.value != "all")
                if (hasFilters) EmptyState(Icons.Outlined.ManageSearch, "No hay coincidencias", "No se ha encontrado ninguna hoja con esos filtros y búsqueda.", actionLabel = "Ver todas las hojas") { search.value = ""; statusFilter.value = "all"; period.value = "all" }
                else EmptyState(Icons.Outlined.PictureAsPdf, "Todavía no hay hojas DeCA", "Las hojas recibidas por servicios y circuitos aparecerán aquí sin crear contenido demostrativo. Si el envío es de circuito, primero crea una firmada existente desde un servicio o usa «Nueva hoja independiente» cuando esta vista esté disponible para ti.", actionLabel = "Actualizar estado") { search.value = ""; statusFilter.value = "all"; period.value = "all" }
            }
            else items(filtered.size, key = { index -> "deca-${filtered[index].id}" }) { index ->
                val d = filtered[index]
                Box(Modifier.padding(horizontal = 1.dp, vertical = 1.dp)) {
                    // The revision action sends standalone circuits to onRevisionStandalone, which
                    // may be null and then does nothing, and other documents to onRevision. Repeat
                    // is ignored when canCreate is false, and the trailing lambda opens the QR
                    // dialog for this document.
                    DecaDocumentCard(d, onPdf, {
                        // Standalone circuits have their own revision flow.
                        if (d.standaloneCircuit) onRevisionStandalone?.invoke(d) else onRevision(d)
                    }, { if (canCreate) onRepeat(d) }) { qrDoc.value = d }
                }
            }
            // The footer item is added even when the list is empty. It shows a small spinner while
            // more pages load and the load-more button otherwise; both carry test tags.
            item { if (loadingMore) CircularProgressIndicator(Modifier.testTag("documents-loading-more").padding(12.dp).size(24.dp), strokeWidth = 2.dp) else TextButton(onLoadMore, Modifier.testTag("documents-load-more"), enabled = !loadingMore) { Text("Cargar más hojas DeCA", color = ZetaBus) } }
        }
        // The dialog title includes the document id and the dialog receives the document's pdfUrl.
        // Dismissing it clears qrDoc, which removes the dialog.
        qrDoc.value?.let { QrDialog("QR · DeCA #${it.id}", it.pdfUrl) { qrDoc.value = null } }
    }
}

// Unsaved DeCA draft prefilled from a passenger service.
private fun PassengerService.toDecaDraft() = DecaDocument(
    -id.coerceAtLeast(1L),
    driverMembershipId,
    "",
    vehiclePlate, clientName, clientTaxId,
    origin, destination, date, driverName,
    serviceType, decaDetailText(this),
    1, 0L, 0L, true, "",
    "", teamDriving, driverName,
    secondaryDriverName, secondaryDriverMembershipId)
