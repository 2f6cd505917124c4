/*
 * Builds a semicolon-separated CSV register of one company's passenger invoices and writes it to a
 * file the user picks. `save` calls `csv` first, so an invoice from another issuer throws before
 * any dialog opens. It then asks for a path on the Swing event thread, writes a temporary file in
 * the same folder and moves it over the destination. `csvCell` quotes every cell, and `csvAmount`
 * gives numbers two decimals with a comma separator.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerInvoiceStatus
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.text.Charsets

object InvoiceRegisterExport {
    internal fun csv(company: CompanyAccess, invoices: List<PassengerInvoice>): String {
        val headers = listOf(
            "Empresa", "NIF emisor", "Factura", "Serie", "Fecha emisión", "Vencimiento",
            "Cliente", "NIF cliente", "Concepto", "Base EUR", "IVA %", "Cuota EUR",
            "Total EUR", "Cobrado EUR", "Pendiente EUR", "Estado cobro", "Rectifica",
            "Servicios vinculados",
        )
        val output = StringBuilder()
        // UTF-8 byte order mark so spreadsheet programs detect the encoding
        output.append('\uFEFF')
        output.append(headers.joinToString(";") { csvCell(it) }).append('\n')
        // Each invoice's issuer tax ID must match the company's, compared trimmed and ignoring
        // case; one mismatch throws IllegalArgumentException and no text is returned.
        invoices.forEach { invoice ->
            require(invoice.issuerTaxId.trim().equals(company.taxId.trim(), ignoreCase = true)) {
                "El listado contiene una factura de otro emisor. Actualiza la facturación antes de exportar."
            }
            // The summary's text amount wins when it parses; otherwise the full total counts as
            // paid only for PAID status. For example, paidAmount "abc" on an ISSUED invoice gives
            // 0.0.
            val paid = invoice.paymentSummary?.paidAmount?.toDoubleOrNull()
                ?: if (invoice.status == PassengerInvoiceStatus.PAID) invoice.totalAmount else 0.0
            // Mirrors the paid rule: without a parsable remaining amount, the whole total is
            // pending only for ISSUED invoices.
            val pending = invoice.paymentSummary?.remainingAmount?.toDoubleOrNull()
                ?: if (invoice.status == PassengerInvoiceStatus.ISSUED) invoice.totalAmount else 0.0
            val paymentLabel = when (invoice.paymentSummary?.paymentState) {
                "paid" -> "Cobrada"
                "partial" -> "Cobro parcial"
                else -> invoice.status.label
            }
            // The main serviceId is added only when positive, and duplicates are dropped, so
            // linked [3, 5] with serviceId 5 yields "3,5".
            val linkedServices = (invoice.linkedServiceIds + listOf(invoice.serviceId).filter { it > 0 })
                .distinct()
                .joinToString(",")
            // Indices 9 to 14 are the six amount columns, from Base to Pendiente; they skip the
            // formula guard, so a negative amount such as "-12,50" gets no apostrophe.
            listOf(
                company.legalName,
                invoice.issuerTaxId,
                invoice.invoiceNumber,
                invoice.series,
                invoice.issueDate,
                invoice.dueDate,
                invoice.customerName,
                invoice.customerTaxId,
                invoice.concept,
                csvAmount(invoice.baseAmount),
                csvAmount(invoice.taxRate),
                csvAmount(invoice.taxAmount),
                csvAmount(invoice.totalAmount),
                csvAmount(paid),
                csvAmount(pending),
                paymentLabel,
                invoice.originalInvoiceNumber,
                linkedServices,
            ).mapIndexed { index, value ->
                csvCell(value, numeric = index in 9..14)
            }.joinToString(";").also { output.append(it).append('\n') }
        }
        return output.toString()
    }

    /**
     * Returns false when the dialog is cancelled or an overwrite is declined; I/O errors propagate
     * to the caller.
     */
    fun save(company: CompanyAccess, invoices: List<PassengerInvoice>): Boolean {
        val csv = csv(company, invoices)
        var selected: File? = null
        fun selectFile() {
            val chooser = JFileChooser().apply {
                dialogTitle = "Exportar listado de facturas"
                fileFilter = FileNameExtensionFilter("Listado CSV", "csv")
                isAcceptAllFileFilterUsed = false
                selectedFile = File("Facturas-empresa-${company.companyId}-${LocalDate.now()}.csv")
            }
            if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                // A ".csv" extension is appended when the typed name lacks one, in any letter
                // case.
                val chosen = chooser.selectedFile.let { file ->
                    if (file.extension.equals("csv", true)) file else File(file.absolutePath + ".csv")
                }
                if (!chosen.exists() || JOptionPane.showConfirmDialog(
                        null,
                        "¿Reemplazar el archivo existente?",
                        "Exportar listado",
                        JOptionPane.YES_NO_OPTION,
                    ) == JOptionPane.YES_OPTION
                ) selected = chosen
            }
        }
        // invokeAndWait blocks until the dialog closes, so `selected` is set before it is read; on
        // the event thread the call is direct, because invokeAndWait cannot run there.
        if (SwingUtilities.isEventDispatchThread()) selectFile()
        else SwingUtilities.invokeAndWait { selectFile() }
        val target = selected ?: return false
        val destination = target.toPath().toAbsolutePath().normalize()
        // Write to a temporary file next to the destination, then move it into place
        val temp = Files.createTempFile(destination.parent, ".rentatec-facturas-", ".tmp")
        try {
            Files.writeString(temp, csv, Charsets.UTF_8)
            try {
                Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // Removes the temporary file when writing or moving failed; after a successful move it
            // is already gone.
            Files.deleteIfExists(temp)
        }
        return true
    }

    // Text cells starting with a formula character get a leading apostrophe so spreadsheets do not evaluate them
    private fun csvCell(raw: String, numeric: Boolean = false): String {
        // NUL characters are stripped, the guard looks past leading spaces, and embedded double
        // quotes are doubled inside the quoted cell.
        val clean = raw.replace("\u0000", "")
        val guarded = if (!numeric && clean.trimStart().firstOrNull() in listOf('=', '+', '-', '@', '\t', '\r')) "'$clean" else clean
        return "\"${guarded.replace("\"", "\"\"")}\""
    }

    /**
     * HALF_UP rounding on the decimal form of the double, so 2.675 becomes "2,68" and a tax rate
     * of 21.0 becomes "21,00".
     */
    private fun csvAmount(value: Double): String = BigDecimal.valueOf(value)
        .setScale(2, RoundingMode.HALF_UP)
        .toPlainString()
        .replace('.', ',')
}
