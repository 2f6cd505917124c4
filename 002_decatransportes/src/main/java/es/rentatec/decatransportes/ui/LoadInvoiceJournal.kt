/*
 * Wraps one journal lookup: load() passes the stored account and target company ids to
 * InvoiceRequestJournal.load and returns its entry.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.InvoiceRequestJournal

class LoadInvoiceJournal(
    private val invoiceJournal: InvoiceRequestJournal,
    private val accountId: Long,
    private val targetCompanyId: Long
) {
    fun load(): InvoiceJournalEntry = invoiceJournal.load(accountId, targetCompanyId)
}
