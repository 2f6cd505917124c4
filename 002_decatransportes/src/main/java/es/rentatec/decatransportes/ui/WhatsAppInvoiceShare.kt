/*
 * Opens WhatsApp for the customer's phone with a Spanish message quoting invoice number, issuer
 * and total, passing the PDF along.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.DesktopFiles
import java.io.File
import java.util.Locale

private fun whatsAppInvoiceShare(
    invoice: PassengerInvoice,
    file: File
) {
    // The total prints in Spanish format, so 80.0 becomes 80,00.
    DesktopFiles.openWhatsApp(
        phone = invoice.customerPhone,
        message = "Hola. Te enviamos la factura ${invoice.invoiceNumber} de ${invoice.issuerName}. Total: ${String.format(Locale("es", "ES"), "%.2f", invoice.totalAmount)} €. El PDF queda copiado para pegarlo en el chat.",
        file = file
    )
}
