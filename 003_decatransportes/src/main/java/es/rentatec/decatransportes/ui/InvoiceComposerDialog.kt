/*
 * Helpers for an invoice-composing dialog, written as free functions that read and write Compose
 * MutableState holders passed in by the caller instead of owning any state. Customer fields go
 * through update with a field key into the raw draft, while line edits rebuild the lines list by
 * index. Section navigation and the create action share the section and errorMessage holders:
 * create advances while section is below 2, and only after that hands a request to onCreate.
 * startServiceQuote runs on the caller's coroutine scope, sets localBusy around a suspend load,
 * and records the accepted sale source against the current identity.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.api.ServiceQuoteResponse
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Advances through the sections first; on the last one a pending request is resent or the
// built candidate is created.
private fun onCreateResult(
    pendingRequest: InvoicePendingRequest?,
    onCreate: (Any?) -> Unit,
    issuanceEnabled: Boolean,
    candidate: Result<Any?>,
    section: MutableState<Int>,
    errorMessage: MutableState<String?>,
) {
    // A pending request takes precedence over everything else, so it is resent from any section
    // without checking the section or the issuance flag.
    if (pendingRequest != null) onCreate(pendingRequest)
    else if (section.value < 2) {
        errorMessage.value = null; section.value++
    } else if (issuanceEnabled) candidate.onSuccess {
        onCreate(it)
    }.onFailure {
        errorMessage.value = it.message
    }
}

/**
 * Jumps straight to any index without bounds checks and clears the error, so a message from one
 * section does not linger on another.
 */
private fun selectSection(
    index: Int,
    errorMessage: MutableState<String?>,
    section: MutableState<Int>,
) {
    errorMessage.value = null
    section.value = index
}

@Composable
private fun labelText(label: String) {
    Text(label)
}

private fun startServiceQuote(
    scope: CoroutineScope,
    localBusy: MutableState<Boolean>,
    loadServiceQuote: suspend (Long) -> ServiceQuoteResponse,
    accountId: Long,
    company: CompanyAccess?,
    services: List<PassengerService>,
    linkedIds: MutableState<List<Long>>,
    latestIdentity: State<String>,
    acceptedSources: MutableState<Map<String, String>>,
    verifiedSourceIds: MutableState<Set<String>>,
    errorMessage: MutableState<String?>,
) {
    // localBusy is set before launch and cleared in finally, so it drops back to false on success,
    // on every error branch and on a thrown exception.
    localBusy.value = true; scope.launch {
    try {
        val response = loadServiceQuote(accountId); val quote = response.quote;
        // latestIdentity is read after the suspend load returns, so the identity used is the
        // current one at that point, not the one at launch. Entries mapped to it are removed on
        // every branch, including the error ones. Example: {A→id1, B→id2}, identity id1,
        // serviceQuote key C gives {B→id2, C→id1}.
        val serviceQuote = response.serviceQuote; acceptedSources.value =
        acceptedSources.value
            .filterValues { it != latestIdentity.value }; when {
        serviceQuote != null -> {
            acceptedSources.value = acceptedSources.value + (serviceQuote.saleSourceKey to latestIdentity.value); verifiedSourceIds.value =
            verifiedSourceIds.value + serviceQuote.saleSourceKey
            // Links every passed service that has an id; services with a null id are skipped by
            // mapNotNull.
            linkedIds.value = services.mapNotNull { it.id }
        }

        // A quote with a total billed of zero or less counts as having nothing left to invoice,
        // and this check runs before the missing-service-quote message.
        quote != null && response.totalBilled <= 0.0 -> errorMessage.value =
            "La cotización no tiene servicios facturables pendientes."

        quote != null -> errorMessage.value = "La cotización no tiene iguala aceptada."
        else -> errorMessage.value = "No hay una cotización aceptada para esta empresa."
    }
    } catch (error: Exception) {
        // The exception message may be null, which leaves errorMessage empty.
        errorMessage.value = error.message
    } finally {
        localBusy.value = false
    }
}
}

/**
 * Passes its arguments to fillFromAcceptedQuote unchanged, with the draft moved to the last
 * position.
 */
private fun fillOnStart(
    initialQuoteDraft: AcceptedQuoteInvoiceDraft,
    clients: List<PassengerClient>,
    profile: PassengerBillingProfile,
    raw: MutableState<String?>,
    lines: MutableState<List<InvoiceLine>>,
    linkedIds: MutableState<*>,
    acceptedSources: MutableState<*>,
    verifiedSourceIds: MutableState<*>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    draftLoadFailed: MutableState<Boolean>,
) {
    fillFromAcceptedQuote(
        clients,
        profile,
        raw,
        lines,
        linkedIds,
        acceptedSources,
        verifiedSourceIds,
        notice,
        errorMessage,
        draftLoadFailed,
        initialQuoteDraft
    )
}

// Search field plus at most 30 clients whose name or tax id matches the search.
@Composable
private fun ColumnScope.clientMenuItems(
    clientSearch: MutableState<String>,
    clients: List<PassengerClient>,
    raw: MutableState<String?>,
    profile: PassengerBillingProfile,
    linkedIds: MutableState<*>,
    acceptedSources: MutableState<*>,
    verifiedSourceIds: MutableState<*>,
    clientMenu: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    // The search text is captured once per composition, so the field and the filter below both use
    // the same value.
    val search = clientSearch.value; PremiumTextField(
    search,
    { clientSearch.value = it },
    "Buscar cliente",
    Modifier.width(420.dp),
)
    clients.filter {
        // Matches against name and tax id joined by a space, ignoring case, so a query such as
        // "acme b1" can span both. A blank query keeps every client, and only the first 30 in list
        // order are shown.
        search.isBlank() || "${it.name} ${it.taxId}".contains(search, ignoreCase = true)
    }.take(30)
        .forEach { client ->
            DropdownMenuItem({
                Text("${client.name} · ${client.taxId}")
            }, {
                chooseClient(
                    profile,
                    raw,
                    linkedIds,
                    acceptedSources,
                    verifiedSourceIds,
                    clientMenu,
                    errorMessage,
                    client
                )
            })
        }
}

private fun nameChange(
    raw: MutableState<String?>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    it: String,
) {
    // A manual name edit also writes 0 to customer_id, so the typed name replaces whatever id an
    // earlier client pick stored.
    update(
        raw,
        notice,
        errorMessage,
        "customer_name",
        it
    ); update(raw, notice, errorMessage, "customer_id", 0)
}

private fun taxIdChange(
    raw: MutableState<String?>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    it: String,
) {
    // The tax id is stored uppercased, for example "b123" becomes "B123", and customer_id is reset
    // to 0, as for a name edit.
    update(
        raw,
        notice,
        errorMessage,
        "customer_tax_id",
        it.uppercase()
    ); update(raw, notice, errorMessage, "customer_id", 0)
}

private fun addressChange(
    raw: MutableState<String?>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    it: String,
) {
    update(raw, notice, errorMessage, "customer_address", it)
}

private fun emailChange(
    raw: MutableState<String?>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    it: String,
) {
    update(raw, notice, errorMessage, "customer_email", it)
}

private fun phoneChange(
    raw: MutableState<String?>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    it: String,
) {
    update(raw, notice, errorMessage, "customer_phone", it)
}

private fun recipientTypeChange(
    raw: MutableState<String?>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    it: String,
) {
    update(raw, notice, errorMessage, "recipient_type", it)
}

private fun prepareElectronicChange(
    raw: MutableState<String?>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    it: Boolean,
) {
    // Unlike the other field handlers, this one passes a Boolean to update instead of a String.
    update(raw, notice, errorMessage, "prepare_electronic", it)
}

private fun electronicDetailsChange(
    raw: MutableState<String?>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    it: String,
) {
    update(raw, notice, errorMessage, "electronic_details", it)
}

private fun descriptionChange(
    line: InvoiceLine,
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    it: String,
) {
    // Quantity, price and amount are kept as raw strings, so nothing is parsed or recomputed when
    // one of them changes.
    lineChange(
        lines,
        index,
        errorMessage,
        line.copy(description = it)
    )
}

private fun quantityChange(
    line: InvoiceLine,
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    it: String,
) {
    lineChange(
        lines,
        index,
        errorMessage,
        line.copy(quantity = it)
    )
}

private fun unitPriceChange(
    line: InvoiceLine,
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    it: String,
) {
    lineChange(
        lines,
        index,
        errorMessage,
        line.copy(unitPrice = it)
    )
}

private fun amountChange(
    line: InvoiceLine,
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    it: String,
) {
    lineChange(
        lines,
        index,
        errorMessage,
        line.copy(amount = it)
    )
}

// The tax rate applies to every line at once.
private fun rateChange(
    lines: MutableState<List<InvoiceLine>>,
    errorMessage: MutableState<String?>,
    rate: String,
) {
    // Every line is copied with the new tax, so lines added later do not pick up the rate unless
    // it is set again.
    lines.value =
        lines.value.map { it.copy(tax = rate) }; errorMessage.value = null
}

private fun lineChange(
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    changed: InvoiceLine,
) {
    // Replaces only the item at index. For example, index 1 in [a, b, c] gives [a, changed, c],
    // while an index out of range matches nothing and leaves the list equal to the old one.
    lines.value = lines.value
        .mapIndexed { itemIndex, current -> if (itemIndex == index) changed else current }; errorMessage.value =
    null
}
