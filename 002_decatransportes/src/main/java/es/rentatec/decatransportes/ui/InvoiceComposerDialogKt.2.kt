/*
 * Renders an invoice draft dialog whose editable data is a JSON string (`raw`) plus separate
 * invoice-line and linked-service lists. All of that state resets whenever the account or company
 * pair changes. Edits reparse and rewrite `raw`, and `snapshot` merges the lists into it. `save`
 * writes that snapshot through `persistDraft` on the IO dispatcher and closes the dialog only if
 * the identity has not changed meanwhile.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.api.invoiceLinesJson
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.util.InvoiceDraftStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun InvoiceComposerDialog(
    accountId: Long,
    company: CompanyAccess,
    accountProfile: PassengerBillingProfile,
    busy: Boolean,
    pendingRequest: InvoicePendingRequest?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activeIdentity = accountId to company.companyId
    // Gives the save coroutine the current account and company at completion time, not the pair
    // captured when the save was launched.
    val latestIdentity by rememberUpdatedState(activeIdentity)
    val profile = accountProfile
    val draftStore = remember(context) {
        InvoiceDraftStore(
            context = context,
        )
    }
    // Keyed on `activeIdentity`, so switching account or company discards this and every state
    // below it. `update`, `snapshot` and `chooseClient` parse `raw`, so `raw` must hold a JSON
    // object before they run.
    var raw by remember(activeIdentity) { mutableStateOf("") }
    var lines by remember(activeIdentity) { mutableStateOf(emptyList<InvoiceLine>()) }
    var linkedIds by remember(activeIdentity) { mutableStateOf(emptyList<Long>()) }
    var section by remember(activeIdentity) { mutableStateOf(0) }
    var loaded by remember(activeIdentity) { mutableStateOf(false) }
    var localBusy by remember(activeIdentity) { mutableStateOf(false) }
    var errorMessage by remember(activeIdentity) { mutableStateOf<String?>(null) }
    var notice by remember(activeIdentity) { mutableStateOf<String?>(null) }
    var clientSearch by remember(activeIdentity) { mutableStateOf("") }
    var serviceSearch by remember(activeIdentity) { mutableStateOf("") }
    var clientMenu by remember(activeIdentity) { mutableStateOf(false) }
    var seriesMenu by remember(activeIdentity) { mutableStateOf(false) }

    // `optString` yields an empty string for a missing key rather than throwing.
    fun value(data: JSONObject, key: String): String = data.optString(key)

    fun update(key: String, value: Any?) {
        raw = JSONObject(raw).put(key, value).toString()
        // Clearing both messages here means any edit hides a stale saved notice or error.
        notice = null
        errorMessage = null
    }

    // Lines and linked ids live outside `raw` and overwrite any same-named keys in it.
    fun snapshot(): JSONObject = JSONObject(raw)
        .put("lines", invoiceLinesJson(lines))
        .put("linked_service_ids", JSONArray(linkedIds))

    // Stores the draft locally without reserving an invoice number.
    fun save(close: Boolean) {
        if (!loaded || busy || localBusy) return
        // While a request is pending, the draft is never written; the call can only close the
        // dialog.
        if (pendingRequest != null) {
            if (close) onDismiss()
            return
        }
        // Taken before launching, so edits made during the write are not included.
        val saved = snapshot()
        val savingIdentity = accountId to company.companyId
        localBusy = true
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    persistDraft(draftStore, accountId, company, saved)
                }
            }.onSuccess {
                notice = "Borrador guardado en este PC, sin reservar número."
                // If the user switched company mid-write, the pairs differ and the dialog stays
                // open.
                if (close && latestIdentity == savingIdentity) onDismiss()
            }.onFailure {
                errorMessage = it.message ?: "No se pudo guardar el borrador."
            }
            // Runs after either outcome, re-enabling saves.
            localBusy = false
        }
    }

    fun chooseClient(client: PassengerClient) {
        raw = JSONObject(raw)
            .put("customer_id", client.id)
            .put("customer_name", client.name)
            .put("customer_tax_id", client.taxId)
            .put("customer_address", client.address)
            .put("customer_email", client.email)
            .put("customer_phone", client.phone)
            .put("electronic_details", initialElectronicDetails(profile, client.address))
            .put("payment_terms", client.billingNotes.ifBlank { profile.defaultPaymentTerms })
            .toString()
        // Cleared on every selection, even when the same client is chosen again.
        linkedIds = emptyList()
        clientMenu = false
        errorMessage = null
    }

}
