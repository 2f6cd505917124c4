package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.api.invoiceLinesJson
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.util.InvoiceDraftStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns an empty string when the key is missing.
 */
private fun value(data: JSONObject, key: String): String =
    data.optString(key)

private fun update(
    raw: MutableState<String>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    key: String,
    value: Any?
) {
    // Each edit reparses and reserialises the JSON text; org.json drops the key when the value is
    // null.
    raw.value = JSONObject(raw.value).put(key, value).toString()
    notice.value = null
    errorMessage.value = null
}

/**
 * The separately held lines and linked ids replace any same-named keys in the raw JSON.
 */
private fun snapshot(
    raw: MutableState<String>,
    lines: MutableState<List<InvoiceLine>>,
    linkedIds: MutableState<List<Long>>
): JSONObject = JSONObject(raw.value)
    .put("lines", invoiceLinesJson(lines.value))
    .put("linked_service_ids", JSONArray(linkedIds.value))

private fun save(
    busy: Boolean,
    onDismiss: () -> Unit,
    pendingRequest: InvoicePendingRequest?,
    accountId: Long,
    company: CompanyAccess,
    scope: CoroutineScope,
    loaded: MutableState<Boolean>,
    localBusy: MutableState<Boolean>,
    draftLoadFailed: MutableState<Boolean>,
    raw: MutableState<String>,
    lines: MutableState<List<InvoiceLine>>,
    linkedIds: MutableState<List<Long>>,
    effectiveDraftStore: InvoiceDraftStore,
    notice: MutableState<String?>,
    latestIdentity: State<Pair<Long, Long>>,
    errorMessage: MutableState<String?>,
    close: Boolean
) {
    // Ignored until loading finishes and while any operation is running, so two saves never
    // overlap.
    if (!loaded.value || busy || localBusy.value) return

    // When the stored draft failed to load, nothing is written and a close request only dismisses.
    if (draftLoadFailed.value) {
        if (close) onDismiss()
        return
    }

    // While a pending request exists, no draft is written and a close request only dismisses.
    if (pendingRequest != null) {
        if (close) onDismiss()
        return
    }

    // The snapshot and the account/company pair are captured before launching, so edits made while
    // the write runs are not saved, and the pair can be compared afterwards.
    val saved = snapshot(raw, lines, linkedIds)
    val savingIdentity = accountId to company.companyId

    localBusy.value = true

    scope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                effectiveDraftStore.saveInvoiceDraft(
                    accountId = accountId,
                    company = company,
                    data = saved
                )
            }
        }

        result.onSuccess {
            notice.value = "Borrador guardado en este PC, sin reservar número."

            // Only close if the dialog still shows the account and company that were saved.
            if (close && latestIdentity.value == savingIdentity) {
                onDismiss()
            }
        }

        result.onFailure {
            errorMessage.value = it.message ?: "No se pudo guardar el borrador."
        }

        // Reset after both success and failure, because runCatching keeps exceptions from skipping
        // this line.
        localBusy.value = false
    }
}

private fun chooseClient(
    profile: PassengerBillingProfile,
    raw: MutableState<String>,
    linkedIds: MutableState<List<Long>>,
    acceptedSources: MutableState<Map<Long, AcceptedQuoteInvoiceDraft>>,
    verifiedSourceIds: MutableState<Set<Long>>,
    clientMenu: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    client: PassengerClient
) {
    raw.value = JSONObject(raw.value)
        .put("customer_id", client.id)
        .put("customer_name", client.name)
        .put("customer_tax_id", client.taxId)
        .put("customer_address", client.address)
        .put("customer_email", client.email)
        .put("customer_phone", client.phone)
        .put(
            "electronic_details",
            initialElectronicDetails(profile, client.address)
        )
        .put(
            "payment_terms",
            client.billingNotes.ifBlank { profile.defaultPaymentTerms }
        )
        .toString()

    // Changing the client clears the linked services and accepted sources.
    linkedIds.value = emptyList()
    acceptedSources.value = emptyMap()
    verifiedSourceIds.value = emptySet()

    clientMenu.value = false
    errorMessage.value = null
}
