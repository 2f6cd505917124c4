package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.WorkshopPendingRequest
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.WorkshopSnapshot
import es.rentatec.decatransportes.util.WorkshopRequestJournal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
private fun WorkshopInventoryScreen(
    api: DecaApiClient,
    token: String,
    accountId: Long,
    companyId: Long,
    vehicles: List<PassengerVehicle>,
    section: WorkshopSection,
    onBusyChanged: (Boolean) -> Unit
) {
    val scope = rememberCoroutineScope()
    val journal = remember { WorkshopRequestJournal() }
    var snapshot by remember { mutableStateOf<WorkshopSnapshot?>(null) }
    var loading by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var stale by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var appliedQuery by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    var editorError by remember { mutableStateOf<String?>(null) }
    var needsReload by remember { mutableStateOf(false) }
    var partDraft by remember { mutableStateOf<WorkshopPart?>(null) }
    var orderDraft by remember { mutableStateOf<WorkshopOrder?>(null) }
    var stockDraft by remember { mutableStateOf<WorkshopPart?>(null) }
    var stockOrders by remember { mutableStateOf<List<WorkshopOrder>>(emptyList()) }
    var stockOrderCount by remember { mutableIntStateOf(0) }
    var stockOrderTruncated by remember { mutableStateOf(false) }
    var stockOrderLoading by remember { mutableStateOf(false) }
    var stockOrderError by remember { mutableStateOf<String?>(null) }
    var stockOrderSequence by remember { mutableLongStateOf(0L) }
    var pending by remember { mutableStateOf<WorkshopPendingRequest?>(null) }
    var journalError by remember { mutableStateOf<String?>(null) }
    var requestSequence by remember { mutableLongStateOf(0L) }

    // Each call takes a new sequence number so that only the most recent load may write state. An
    // older load that finishes late returns without touching anything, and that includes
    // `loading`.
    suspend fun load(search: String, keepEditorError: Boolean = false) {
        requestSequence += 1
        val request = requestSequence
        appliedQuery = search
        loading = true
        stale = false
        val result = withContext(Dispatchers.IO) {
            runCatching { api.workshopSnapshot(token, companyId, search) }
        }
        // A newer load has started meanwhile; its result wins.
        if (request != requestSequence) return
        loading = false
        result.exceptionOrNull()?.let { failure ->
            stale = snapshot != null
            notice = failure.message
        }
        result.getOrNull()?.let { fresh ->
            snapshot = fresh
            notice = null
            needsReload = false
            if (!keepEditorError) {
                editorError = null
            }
            // Open dialogs are rebound to the fresh copy with the same id. If that id is no longer
            // in the snapshot, the draft becomes null and its dialog closes.
            partDraft = partDraft
                ?.let { current -> fresh.parts.firstOrNull { it.id == current.id } }
            orderDraft = orderDraft
                ?.let { current -> fresh.orders.firstOrNull { it.id == current.id } }
            stockDraft = stockDraft
                ?.let { current -> fresh.parts.firstOrNull { it.id == current.id } }
        }
    }

    fun dismiss() {
        // The dialogs cannot be closed while a submit is in flight, so its outcome always lands on
        // the editor that started it.
        if (saving) return
        partDraft = null
        orderDraft = null
        stockDraft = null
        editorError = null
        needsReload = false
    }

    // This uses its own sequence, separate from `requestSequence`, so a stock-order search and a
    // snapshot load never cancel each other's results.
    fun searchStockOrders(criteria: String) {
        if (stockDraft == null) return
        stockOrderSequence += 1
        val currentRequest = stockOrderSequence
        stockOrderLoading = true
        stockOrderError = null
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { api.searchWorkshopOrders(token, companyId, query = criteria) }
            }
            if (currentRequest != stockOrderSequence) return@launch
            stockOrderLoading = false
            result.fold(
                onSuccess = { response ->
                    stockOrders = response.orders
                    stockOrderCount = response.filteredTotal
                    stockOrderTruncated = response.truncated
                },
                onFailure = { stockOrders = emptyList(); stockOrderCount = 0; stockOrderTruncated = false; stockOrderError = it.message },
            )
        }
    }

    // Every change is journaled before it is sent, so an interrupted send can be retried without duplicating it.
    fun submit(action: String, body: JSONObject, retry: WorkshopPendingRequest? = null) {
        // Once journal recovery has failed, nothing new is sent. Otherwise an unknown pending
        // operation could be duplicated.
        if (journalError != null) return
        saving = true
        editorError = null
        onBusyChanged(true)
        scope.launch {
            try {
                // A retry reuses the stored request instead of starting a new journal entry. This
                // is what keeps the same operation from being recorded twice.
                val request = retry ?: withContext(Dispatchers.IO) {
                    journal.begin(accountId, companyId, action, body)
                }
                pending = request
                withContext(Dispatchers.IO) {
                    api.submitWorkshopRequest(token, companyId, request)
                    // The entry is completed only after the API call returns without throwing. If
                    // the send fails, the entry stays open and `pending` stays set for a retry.
                    journal.complete(request)
                }
                pending = null
                partDraft = null
                orderDraft = null
                stockDraft = null
                notice = null
                // Reloading with `appliedQuery` keeps the list the user was looking at, rather
                // than whatever is typed but not yet searched.
                load(appliedQuery)
            } catch (e: Exception) {
                editorError = e.message
                // After a failure the editor has to reload before it can save again, because the
                // server may already hold a different state.
                needsReload = true
                stale = true
            } finally {
                saving = false
                onBusyChanged(false)
            }
        }
    }

    // Any unfinished journal entry is recovered before the first load, so the pending banner
    // appears before editing is possible.
    LaunchedEffect(accountId, companyId, token) {
        runCatching { withContext(Dispatchers.IO) { journal.pending(accountId, companyId) } }
            .onSuccess { pending = it }
            .onFailure {
                journalError = "No se pudo recuperar un envío pendiente. Contacta con soporte antes de crear otro movimiento o trabajo."
            }
        load("")
    }
    DisposableEffect(Unit) {
        // The parent's busy flag is cleared if this screen leaves composition, including while a
        // submit is still running.
        onDispose { onBusyChanged(false) }
    }

    Column(Modifier.fillMaxSize()) {
        journalError?.let {
            GuidanceCard("Envío pendiente por revisar", it, Modifier.fillMaxWidth(), "warning")
        }
        pending?.let { request ->
            GuidanceCard(
                "Envío pendiente de confirmar",
                "Se conserva la misma operación aunque cierres RentaTec. Reintenta para consultar su resultado sin duplicar el movimiento.",
                Modifier.fillMaxWidth(),
                "warning",
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                val body = request.body()
                Text(
                    when (request.action) {
                        "move_stock" -> "Movimiento · ${body.optInt("delta")} unidades · ${body.optString("reason")}"
                        "save_part" -> "Repuesto · ${body.optJSONObject("part")?.optString("name")}"
                        else -> "Orden · ${body.optJSONObject("order")?.optString("title")}"
                    },
                    Modifier.weight(1f),
                    color = TextMuted,
                    fontSize = 11.sp,
                )
                // Retrying is blocked until a required reload has finished, so the result is
                // checked against current data.
                OutlinedButton(
                    enabled = !saving && !loading && !needsReload && journalError == null,
                    onClick = { submit(request.action, body, request) },
                ) { Text("Reintentar") }
            }
            // The error appears here only when no dialog is open; an open dialog shows
            // `editorError` itself.
            editorError?.takeIf {
                partDraft == null && orderDraft == null && stockDraft == null
            }?.let {
                Text(it, color = Color(0xFFB42318), fontSize = 12.sp)
            }
        }
        notice?.let {
            GuidanceCard("Taller", it, Modifier.fillMaxWidth(), "warning")
            Spacer(Modifier.height(6.dp))
        }
        val current = snapshot
        if (current == null) {
            PageHeader(section.label, "Inventario y órdenes compartidos con la oficina y los móviles.") {}
            if (loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else {
                Button(
                    onClick = { scope.launch { load(query.trim()) } },
                ) {
                    Text("Reintentar taller")
                }
            }
        } else {
            // Editing is allowed only when the shown list matches the typed query and nothing is
            // stale, loading, saving or pending.
            WorkshopInventoryOverview(
                current,
                section,
                query,
                { query = it },
                appliedQuery,
                loading || saving,
                !stale && !loading && !saving && pending == null && journalError == null &&
                    query.trim() == appliedQuery,
                { scope.launch { load(query.trim()) } },
                { scope.launch { load(appliedQuery) } },
                { part ->
                    if (pending == null) {
                        editorError = null
                        needsReload = false
                        partDraft = part
                    }
                },
                { part ->
                    if (pending == null) {
                        editorError = null
                        needsReload = false
                        // The previous part's order results are cleared before the new search, so
                        // they never show under another part.
                        stockOrders = emptyList()
                        stockOrderCount = 0
                        stockOrderTruncated = false
                        stockDraft = part
                        searchStockOrders("")
                    }
                },
                { order ->
                    if (pending == null) {
                        editorError = null
                        needsReload = false
                        orderDraft = order
                    }
                },
            )
        }
    }

    // A pending operation locks every editor until it is retried to completion, so two unconfirmed
    // changes cannot overlap.
    val locked = saving || pending != null
    val reload: () -> Unit = { scope.launch { load(appliedQuery) } }

    partDraft?.let { seed ->
        WorkshopPartDialog(
            seed,
            locked,
            saving,
            needsReload,
            editorError,
            reload,
            ::dismiss,
            { part -> submit("save_part", JSONObject().put("part", part.toJson())) },
        )
    }
    orderDraft?.let { seed ->
        WorkshopOrderDialog(
            seed,
            vehicles,
            locked,
            saving,
            needsReload,
            editorError,
            reload,
            ::dismiss,
            { order -> submit("save_order", JSONObject().put("order", order.toJson())) },
        )
    }
    // `seed.id` is captured when the dialog is composed; a reload that rebinds `stockDraft`
    // recomposes the dialog with the new seed.
    stockDraft?.let { seed ->
        WorkshopStockDialog(
            seed,
            stockOrders,
            stockOrderCount,
            stockOrderTruncated,
            stockOrderLoading,
            stockOrderError,
            ::searchStockOrders,
            locked,
            saving,
            needsReload,
            editorError,
            reload,
            ::dismiss,
            { delta, orderId, reason ->
                submit(
                    "move_stock",
                    JSONObject()
                        .put("part_id", seed.id)
                        .put("delta", delta)
                        .put("order_id", orderId)
                        .put("reason", reason),
                )
            },
        )
    }
}
