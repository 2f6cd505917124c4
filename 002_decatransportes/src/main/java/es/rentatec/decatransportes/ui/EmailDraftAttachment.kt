/*
 * Builds a Spanish-language email draft for an invoice, addressed to the customer, and passes it
 * with the PDF to DesktopFiles.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.DesktopFiles
import java.io.File
import java.util.Locale

internal fun emailDraftAttachment(
    invoice: PassengerInvoice,
    file: File
): File {
    // The Spanish locale prints the total with a comma and two decimals, so 1234.5 appears as
    // 1234,50.
    return DesktopFiles.openEmailDraftWithAttachment(
        to = invoice.customerEmail,
        subject = "Factura ${invoice.invoiceNumber} · ${invoice.issuerName}",
        body = "Hola ${invoice.customerName},\n\nAdjuntamos la factura ${invoice.invoiceNumber} por importe total de ${String.format(Locale("es", "ES"), "%.2f", invoice.totalAmount)} €.\n\nUn saludo,\n${invoice.issuerName}",
        attachment = file
    )
}
