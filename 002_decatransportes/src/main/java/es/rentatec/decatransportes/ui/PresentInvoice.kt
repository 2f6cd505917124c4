/*
 * Passes every argument unchanged to archive.presentation and returns the
 * ManualInvoicePresentation it builds for the invoice.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import es.rentatec.decatransportes.util.ManualInvoicePresentation
import java.io.File
import java.time.LocalDate

/**
 * recordManualPresentation calls this inside withContext(Dispatchers.IO), keeping the archive work
 * off the caller's thread.
 */
fun presentInvoice(
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    selected: File,
    presentedOn: LocalDate,
    reference: String,
    signatureHash: String
): ManualInvoicePresentation = archive.presentation(companyId, invoice, selected, presentedOn, reference, signatureHash)
