/*
 * Builds a Spanish invoice email draft and hands it to DesktopFiles with the invoice file
 * attached.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.DesktopFiles

import java.io.File
import java.util.Locale

private fun buildEmailDraft(invoice: PassengerInvoice, file: File): File {
    // The Spanish locale gives a comma decimal with two places, so 1234.5 becomes 1234,50.
    val totalAmount = String.format(Locale("es", "ES"), "%.2f", invoice.totalAmount)
    // Returns the File the helper returns; subject and body embed invoice number, customer and
    // issuer names.
    return DesktopFiles.openEmailDraftWithAttachment(
        invoice.customerEmail,
        "Factura ${invoice.invoiceNumber} · ${invoice.issuerName}",
        "Hola ${invoice.customerName},\n\nAdjuntamos la factura ${invoice.invoiceNumber} por importe total de $totalAmount €.\n\nUn saludo,\n${invoice.issuerName}",
        file,
    )
}
