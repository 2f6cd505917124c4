package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.acceptedQuotesForServices
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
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
    // Matches tax ids ignoring case, and blank ids never match; with no match, customer_id becomes
    // 0 and the address is empty.
    val client = clients.firstOrNull { it.taxId.isNotBlank() && it.taxId.equals(quote.customerTaxId, true) }
    // Keys not set below keep their current values in the draft.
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
    linkedIds.value = quote.linkedServiceIds.sorted()
    val sources = quote.linkedServiceIds.associateWith { quote }
    acceptedSources.value = sources
    verifiedSourceIds.value = quote.linkedServiceIds.toSet()
    notice.value =
        "Conceptos recuperados de la revisión aceptada del presupuesto. Base ${quote.base} € + IVA ${quote.tax} € = ${quote.total} €. Revisa los datos antes de emitir."
    errorMessage.value = null
    draftLoadFailed.value = false
}

internal suspend fun verifyLinkedSources(
    loadServiceQuote: (suspend (PassengerService) -> AcceptedQuoteInvoiceDraft?)?,
    accountId: Long,
    company: CompanyAccess,
    services: List<PassengerService>,
    linkedIds: MutableState<List<Long>>,
    latestIdentity: State<Pair<Long, Long>>,
    acceptedSources: MutableState<Map<Long, AcceptedQuoteInvoiceDraft>>,
    verifiedSourceIds: MutableState<Set<Long>>,
) {
    if (loadServiceQuote == null) return
    val identity = accountId to company.companyId
    val expectedLinkedIds = linkedIds.value.toList()
    val sources = linkedMapOf<Long, AcceptedQuoteInvoiceDraft>()
    // Starts with every draft id; quotes can add ids, so the result may hold more services than
    // the draft had.
    val verifiedIds = expectedLinkedIds.toMutableSet()
    expectedLinkedIds.forEach { serviceId ->
        if (sources.containsKey(serviceId)) return@forEach
        val service = services.firstOrNull { it.id == serviceId }
            ?: error("Un servicio del borrador ya no está disponible. Revisa sus vínculos.")
        // A service with no quote stays in verifiedIds but gets no source entry.
        val quote = loadServiceQuote(service) ?: return@forEach
        // Every service the quote links must still be listed and, when the quote has a nonzero
        // tripGroupId, belong to that same trip group.
        require(quote.linkedServiceIds.all { linkedId ->
            services.any { it.id == linkedId && (quote.tripGroupId == 0L || it.tripGroupId == quote.tripGroupId) }
        }) { "Las jornadas del circuito cambiaron. Actualiza Servicios antes de recuperar esta factura." }
        sources.putAll(quote.linkedServiceIds.associateWith { quote })
        verifiedIds += quote.linkedServiceIds
    }
    // The loads above suspend, so recheck that the recipient and the linked ids still match the
    // snapshot; on any change this throws and no state is written.
    check(
        identity == latestIdentity.value &&
            expectedLinkedIds == linkedIds.value,
    ) { "El destinatario o los servicios del borrador cambiaron." }
    // Called for its validation only; the returned value is not used.
    acceptedQuotesForServices(verifiedIds.toList(), sources)
    linkedIds.value = verifiedIds.sorted()
    acceptedSources.value = sources.toMap()
    verifiedSourceIds.value = verifiedIds.toSet()
}
