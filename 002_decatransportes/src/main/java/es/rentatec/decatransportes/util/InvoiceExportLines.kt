/*
 * Produces the lines to export for a stored passenger invoice, refusing the export by throwing
 * unless normalizing the lines leaves every stored line amount unchanged. The base, rate, tax and
 * total recomputed from those lines must also equal the invoice's stored figures.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.normalizeInvoiceLines
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerInvoice
import java.math.BigDecimal
import java.math.RoundingMode

internal fun invoiceExportLines(invoice: PassengerInvoice): List<InvoiceLine> {
    if (invoice.invoiceLines.isEmpty()) return emptyList()
    val lines = normalizeInvoiceLines(invoice.invoiceLines)
    // Raw and normalized lines are paired by position, and compareTo ignores scale, so 10.0 and
    // 10.00 count as the same amount.
    val storedLineAmountsCanonical = invoice.invoiceLines.zip(lines).all { (raw, normalized) ->
        raw.baseAmount.toBigDecimal().compareTo(normalized.baseAmount.toBigDecimal()) == 0
    }
    require(storedLineAmountsCanonical) {
        "Los importes guardados de las líneas no coinciden. No se ha exportado la factura."
    }
    val base = lines.fold(BigDecimal.ZERO) { sum, line -> sum + line.baseAmount.toBigDecimal() }
    // Only the first line's rate is used for the whole invoice, and it must equal the stored
    // invoice rate below.
    val taxRate = lines.first().taxRate.toBigDecimal()
    // The rate is a percentage: a base of 100.05 at rate 21 gives 2101.05, shifted to 21.0105 and
    // rounded half up to 21.01.
    val tax = base.multiply(taxRate).movePointLeft(2).setScale(2, RoundingMode.HALF_UP)
    require(
        invoice.baseAmount.isFinite() &&
            invoice.taxRate.isFinite() &&
            invoice.taxAmount.isFinite() &&
            invoice.totalAmount.isFinite()
    ) { "Los importes guardados no son válidos." }
    require(
        base.compareTo(invoice.baseAmount.toBigDecimal()) == 0 &&
            taxRate.compareTo(invoice.taxRate.toBigDecimal()) == 0 &&
            tax.compareTo(invoice.taxAmount.toBigDecimal()) == 0 &&
            (base + tax).compareTo(invoice.totalAmount.toBigDecimal()) == 0
    ) { "Las líneas no coinciden con los totales guardados. No se ha exportado la factura." }
    return lines
}
