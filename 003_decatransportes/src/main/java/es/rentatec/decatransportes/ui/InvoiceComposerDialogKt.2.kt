/*
 * Fills the invoice composer's state from an accepted quote. It merges customer and service fields
 * into the raw JSON draft, replaces the lines, links and verifies the quote's services, and shows
 * a totals notice.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import org.json.JSONObject

private fun fillFromAcceptedQuote(
    clients: List<PassengerClient>,
    profile: PassengerBillingProfile,
    raw: MutableState<String>,
    lines: MutableState<List<InvoiceLine>>,
    linkedIds: MutableState<List<Long>>,
    acceptedSources: MutableState<Map<Long, AcceptedQuoteInvoiceDraft>>,
    verifiedSourceIds: MutableState<Set<Long>>,
    notice: MutableState<String>,
    errorMessage: MutableState<String?>,
    draftLoadFailed: MutableState<Boolean>,
    quote: AcceptedQuoteInvoiceDraft,
) {
    // Matching ignores case and skips clients with blank tax ids; with no match, customer_id
    // becomes 0 and the address empty.
    val client = clients.firstOrNull { it.taxId.isNotBlank() && it.taxId.equals(quote.customerTaxId, true) }
    // raw must parse as a JSON object, or this throws before any state changes; keys not written
    // here keep their values.
    raw.value = JSONObject(raw.value)
        .put("customer_id", client?.id ?: 0L)
        .put("customer_name", quote.customerName)
        .put("customer_tax_id", quote.customerTaxId)
        .put("customer_email", quote.customerEmail)
        .put("customer_phone", quote.customerPhone)
        .put("customer_address", client?.address.orEmpty())
        .put("operation_date", quote.serviceDate)
        .put("service_from", quote.serviceFrom)
        .put("service_to", quote.serviceTo)
        .put("electronic_details", initialElectronicDetails(profile, client?.address.orEmpty()))
        // Trace of the accepted quote revision the invoice was filled from.
        .put("accepted_quote_id", quote.quoteId)
        .put("accepted_quote_revision", quote.revision)
        .toString()
    lines.value = quote.lines
    // Stored sorted, while the maps below keep the quote's order.
    linkedIds.value = quote.linkedServiceIds.sorted()
    // Every linked service id points to this one quote, and duplicate ids collapse to one entry.
    val sources = quote.linkedServiceIds.associateWith { quote }
    acceptedSources.value = sources
    verifiedSourceIds.value = quote.linkedServiceIds.toSet()
    notice.value =
        "Conceptos recuperados de la revisión aceptada del presupuesto. Base ${quote.base} € + IVA ${quote.tax} € = ${quote.total} €. Revisa los datos antes de emitir."
    // Cleared last, once every field above has been set.
    errorMessage.value = null
    draftLoadFailed.value = false
}
