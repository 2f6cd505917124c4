package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.InvoiceRequestJournal

/**
 * Carga el diario de solicitudes de factura del usuario para la empresa seleccionada.
 */
private suspend fun loadInvoiceJournal(
    invoiceJournal: InvoiceRequestJournal,
    initialSession: SessionPayload,
    companyId: MutableState<Long>,
): InvoiceJournalEntry? = invoiceJournal.load(
    initialSession.account.id,
    companyId.value,
)
