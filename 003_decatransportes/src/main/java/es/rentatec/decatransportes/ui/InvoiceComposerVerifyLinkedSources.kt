/*
 * Checks that the services linked to an invoice draft still match their accepted quotes, then
 * publishes the checked links into Compose state. The reporting wrapper runs the check and turns
 * any failure, except cancellation, into a user-facing error message. It always clears the busy
 * flag at the end. The check reads the linked IDs once, then loads one quote per group of linked
 * services. It writes back into state only if the account, company and linked IDs have not changed
 * while the loads were suspended.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.acceptedQuotesForServices
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

import java.util.concurrent.CancellationException

internal suspend fun verifyLinkedSourcesAndReport(
    loadServiceQuote: (suspend (PassengerService) -> AcceptedQuoteInvoiceDraft?)?,
    accountId: Long,
    company: CompanyAccess,
    services: List<PassengerService>,
    linkedIds: MutableState<List<Long>>,
    latestIdentity: State<Pair<Long, Long>>,
    acceptedSources: MutableState<Map<Long, AcceptedQuoteInvoiceDraft>>,
    verifiedSourceIds: MutableState<Set<Long>>,
    errorMessage: MutableState<String?>,
    localBusy: MutableState<Boolean>
) {
    try {
        verifyLinkedSources(
            loadServiceQuote = loadServiceQuote,
            accountId = accountId,
            company = company,
            services = services,
            linkedIds = linkedIds,
            latestIdentity = latestIdentity,
            acceptedSources = acceptedSources,
            verifiedSourceIds = verifiedSourceIds
        )
        errorMessage.value = null
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, and it is never shown as an
        // error.
        throw error
    } catch (error: Exception) {
        errorMessage.value = error.message ?: "No se pudieron comprobar los presupuestos vinculados."
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag is always cleared.
        localBusy.value = false
    }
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
    // With no quote loader, nothing is checked and no state is touched.
    if (loadServiceQuote == null) return
    val identity = accountId to company.companyId
    val expectedLinkedIds = linkedIds.value.toList()
    val sources = linkedMapOf<Long, AcceptedQuoteInvoiceDraft>()
    val verifiedIds = expectedLinkedIds.toMutableSet()
    expectedLinkedIds.forEach { serviceId ->
        if (sources.containsKey(serviceId)) return@forEach
        val service = services.firstOrNull { it.id == serviceId }
            ?: error("Un servicio del borrador ya no está disponible. Revisa sus vínculos.")
        // When no quote is returned, the service ID still stays in the verified set.
        val quote = loadServiceQuote(service) ?: return@forEach
        // Every service the quote links must still exist. If the quote has a nonzero trip group,
        // each service must also belong to that group.
        require(quote.linkedServiceIds.all { linkedId ->
            services.any { it.id == linkedId && (quote.tripGroupId == 0L || it.tripGroupId == quote.tripGroupId) }
        }) { "Las jornadas del circuito cambiaron. Actualiza Servicios antes de recuperar esta factura." }
        sources.putAll(quote.linkedServiceIds.associateWith { quote })
        verifiedIds += quote.linkedServiceIds
    }
    // The loads suspend, so this rejects results when the recipient or the links changed in the
    // meantime.
    check(
        identity == latestIdentity.value &&
            expectedLinkedIds == linkedIds.value,
    ) { "El destinatario o los servicios del borrador cambiaron." }
    // Called for its validation only; the returned value is not used.
    acceptedQuotesForServices(verifiedIds.toList(), sources)
    // The list can grow here. For example, [5, 3], where 5's quote links [5, 7], becomes [3, 5,
    // 7].
    linkedIds.value = verifiedIds.sorted()
    acceptedSources.value = sources.toMap()
    verifiedSourceIds.value = verifiedIds.toSet()
}
