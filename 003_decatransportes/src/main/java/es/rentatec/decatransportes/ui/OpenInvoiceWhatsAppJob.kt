/*
 * Opens a WhatsApp chat with the invoice customer's phone, prefilled with a Spanish message naming
 * the invoice, issuer and total, and passes the PDF file along.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.DesktopFiles

import java.io.File
import java.util.Locale

private fun openInvoiceWhatsApp(invoice: PassengerInvoice, file: File) {
    // Formatting with "%.2f" and the es-ES locale gives a comma decimal, so 1234.5 becomes
    // "1234,50".
    DesktopFiles.openWhatsApp(
        invoice.customerPhone,
        "Hola. Te enviamos la factura ${invoice.invoiceNumber} de ${invoice.issuerName}. Total: ${"%.2f".format(Locale("es", "ES"), invoice.totalAmount)} €. El PDF queda copiado para pegarlo en el chat.",
        file
    )
}
