/*
 * Loads an accepted-quote invoice draft for a passenger service and, when one comes back, opens
 * the invoice composer on the invoices screen. The company and current quote states are passed
 * through to the loader. The draft, composer and screen states are written only after a draft
 * exists and both billing preconditions hold.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.InvoiceJournalEntry

internal class AcceptedQuoteInvoiceOpener(
    private val initialSession: SessionPayload,
    private val token: String,
    private val companyId: MutableState<Long>,
    private val api: DecaApiClient,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val billingWorkspaceApiVersion: MutableIntState,
    private val invoicePending: MutableState<InvoiceJournalEntry?>,
    private val acceptedQuoteInvoice: MutableState<AcceptedQuoteInvoiceDraft?>,
    private val invoiceComposerOpen: MutableState<Boolean>,
    private val screen: MutableState<String>
) {
    suspend operator fun invoke(service: PassengerService): Boolean {
        // A null result from the loader skips the let block, so the elvis yields false and no
        // state is touched.
        return loadAcceptedQuoteInvoice(
            initialSession = initialSession,
            token = token,
            companyId = companyId,
            api = api,
            currentQuoteIdentity = currentQuoteIdentity,
            seedService = service
        )?.let { draft ->
            check(billingWorkspaceApiVersion.value >= 1 && invoicePending.value == null) {
                "Actualiza Facturación y resuelve cualquier envío pendiente antes de preparar esta factura."
            }
            // Reached only once check passes: a billing workspace version below 1 or a pending
            // journal entry throws IllegalStateException, leaving draft, composer flag and screen
            // unchanged.
            acceptedQuoteInvoice.value = draft
            invoiceComposerOpen.value = true
            screen.value = "invoices"
            true
        } ?: false
    }
}
