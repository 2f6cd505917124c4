package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.InvoiceJournalEntry

internal class PrepareAcceptedQuoteInvoiceOperation(
    private val initialSession: SessionPayload,
    private val token: String,
    private val companyId: MutableState<Long>,
    private val api: DecaApiClient,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>?>,
    private val billingWorkspaceApiVersion: MutableIntState,
    private val invoicePending: MutableState<InvoiceJournalEntry?>,
    private val acceptedQuoteInvoice: MutableState<AcceptedQuoteInvoiceDraft?>,
    private val invoiceComposerOpen: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val services: () -> List<PassengerService>,
) : suspend (PassengerService) -> Boolean {
    /**
     * Returns false when nothing could be loaded and true once the composer is opened. Throws
     * IllegalStateException when the linked days or the billing check fail.
     */
    override suspend fun invoke(service: PassengerService): Boolean {
        // A null load returns false before the billing check runs.
        val loaded = loadAcceptedQuoteInvoice(
            session = initialSession,
            token = token,
            company = companyId,
            api = api,
            identity = currentQuoteIdentity,
            service = service
        ) ?: return false
        // Every linked service must still be listed and, when the draft has a trip group, belong
        // to that group; zero skips the group check.
        check(loaded.linkedServiceIds.all { id -> services().any { it.id == id && (loaded.tripGroupId == 0L || it.tripGroupId == loaded.tripGroupId) } }) {
            "Las jornadas cambiaron. Actualiza el presupuesto antes de preparar su factura."
        }
        // The billing workspace must be loaded and free of pending submissions.
        check(billingWorkspaceApiVersion.intValue >= 1 && invoicePending.value == null) {
            "Actualiza Facturación y resuelve cualquier envío pendiente antes de preparar esta factura."
        }
        // State changes only after both the load and the check succeed, so a rejected attempt
        // leaves the draft, the composer and the screen untouched.
        acceptedQuoteInvoice.value = loaded
        invoiceComposerOpen.value = true
        screen.value = "invoices"
        return true
    }
}
