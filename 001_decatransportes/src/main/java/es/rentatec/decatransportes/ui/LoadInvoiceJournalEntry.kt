/*
 * Reads the stored invoice journal entry keyed by the initial session's account id and the
 * selected company id. The company id is read once, when the call runs.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.InvoiceRequestJournal

private suspend fun loadInvoiceJournalEntry(
    invoiceJournal: InvoiceRequestJournal,
    initialSession: SessionPayload,
    companyId: MutableState<Long>
): InvoiceJournalEntry? = invoiceJournal.load(initialSession.account.id, companyId.value)
