/*
 * Forwards a bundle export to the archive unchanged and returns whatever file the archive hands
 * back.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File

fun exportBundle(archive: InvoiceElectronicArchive, companyId: Long, invoice: PassengerInvoice, target: File): File =
    archive.exportBundle(companyId, invoice, target)
