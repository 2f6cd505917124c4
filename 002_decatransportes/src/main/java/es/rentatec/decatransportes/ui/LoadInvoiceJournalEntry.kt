/*
 * Reads the invoice journal entry for the session account and the company id held at call time;
 * the nullable result is passed through unchanged.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.InvoiceRequestJournal

internal suspend fun loadInvoiceJournalEntry(invoiceJournal: InvoiceRequestJournal, initialSession: SessionPayload, companyId: MutableState<Long>): InvoiceJournalEntry? =
  invoiceJournal.load(initialSession.account.id, companyId.value)
