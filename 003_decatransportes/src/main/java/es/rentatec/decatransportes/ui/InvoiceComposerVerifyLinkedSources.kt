package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

import java.util.concurrent.CancellationException

internal suspend fun verifyLinkedSourcesAndReport(
    loadServiceQuote: suspend (PassengerService) -> AcceptedQuoteInvoiceDraft,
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
        // An earlier error is cleared only when verification returns without throwing.
        errorMessage.value = null
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops instead of being shown as a
        // failed check.
        throw error
    } catch (error: Exception) {
        errorMessage.value = error.message ?: "No se pudieron comprobar los presupuestos vinculados."
    } finally {
        // Runs on success, failure and cancellation, so the busy flag never stays set.
        localBusy.value = false
    }
}
