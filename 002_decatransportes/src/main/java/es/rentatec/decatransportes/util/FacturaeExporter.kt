/*
 * Builds an unsigned Facturae XML invoice from a stored PassengerInvoice and its JSON snapshot of
 * electronic details, then writes it to disk without ever replacing a different file. export
 * delegates to unsignedBytes, which checks numbering, amounts, VAT rate, parties, dates and
 * correction data, and throws IllegalArgumentException with a Spanish message at the first failed
 * check. Only after those checks does it build a DOM tree under one namespaced root, in the order
 * FileHeader, Parties, Invoices. The small private helpers each validate one kind of input and
 * return the accepted value, so the XML only ever receives checked values. The serialized bytes go
 * through FacturaeXml.validate before they are returned.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerInvoice

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.time.LocalDate

import org.json.JSONObject
import org.w3c.dom.Element

object FacturaeExporter {
    private const val FORMAT_VERSION = "3.2.2"
    private const val VERIFACTU_QR = "VERI*FACTU - QR tributario"
    private const val FORMAT_NAMESPACE =
        "http://www.facturae.gob.es/formato/Versiones/Facturaev3_2_2.xml"

    /**
     * Writes the XML at most once per path and can be repeated. If the target already holds
     * identical bytes, the existing path is returned. If it holds anything else, the call throws
     * and the file is left untouched.
     */
    fun export(invoice: PassengerInvoice, destination: File): File {
        val xml = unsignedBytes(invoice)
        // Normalizing resolves relative paths and ".." segments, so the existence check and the
        // move below both act on the same absolute path.
        val target = destination.toPath().toAbsolutePath().normalize()
        // With NOFOLLOW_LINKS, a symbolic link at the target counts as existing but is not a
        // regular file. It therefore always falls through to the exception rather than being
        // followed.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            val equivalent = Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) &&
                Files.readAllBytes(target).contentEquals(xml)
            if (equivalent) return target.toFile()
            throw IllegalArgumentException(
                "Ya existe un archivo diferente en el destino. Elige otro nombre para conservarlo.",
            )
        }
        val parent = target.parent
        if (!Files.isDirectory(parent)) {
            throw IllegalArgumentException("La carpeta de destino no existe.")
        }
        // Creating the temporary file in the target's own directory keeps it on the same file
        // system as the final path.
        val temporary = Files.createTempFile(parent, ".rentatec-facturae-", ".tmp")
        try {
            Files.write(temporary, xml)
            try {
                // The move has no REPLACE_EXISTING option, so it fails instead of overwriting if
                // another file appeared at the target after the check above.
                Files.move(temporary, target)
            } catch (_: FileAlreadyExistsException) {
                // Losing that race is still accepted when the file that won holds exactly these
                // bytes, which keeps repeated exports of the same invoice idempotent.
                val equivalent = Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) &&
                    Files.readAllBytes(target).contentEquals(xml)
                if (!equivalent) {
                    throw IllegalArgumentException("El destino se ha ocupado con otro archivo; no se ha sustituido.")
                }
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // leftovers from a failed write or move.
            Files.deleteIfExists(temporary)
        }
        return target.toFile()
    }

    /**
     * Public entry point; it always embeds the fiscal QR reference in the additional information.
     */
    fun unsignedBytes(invoice: PassengerInvoice): ByteArray =
        unsignedBytes(invoice, includeFiscalQr = true)

    /** Misma exportación sin el QR tributario. */
    internal fun legacyUnsignedBytes(invoice: PassengerInvoice): ByteArray =
        unsignedBytes(invoice, includeFiscalQr = false)

    /**
     * Every require below runs before any XML is built, so a rejected invoice produces no partial
     * output. The order of checks decides which error message the user sees first.
     */
    private fun unsignedBytes(invoice: PassengerInvoice, includeFiscalQr: Boolean): ByteArray {
        // Both the database id and the sequence number must be positive, which restricts export to
        // invoices already issued and saved.
        require(invoice.id > 0 && invoice.sequenceNumber > 0) {
            "Exporta una factura emitida y guardada en el servidor."
        }
        require(invoice.recipientType in setOf("individual", "business", "public")) {
            "Falta identificar el tipo de destinatario."
        }
        // The lower bound of 2 is the shortest text that can hold a JSON object. The upper bound
        // caps the snapshot before it is parsed.
        require(invoice.electronicDetails.length in 2..65_536) {
            "Faltan los datos electrónicos guardados de esta factura."
        }
        val details = try {
            JSONObject(invoice.electronicDetails)
        } catch (error: Exception) {
            throw IllegalArgumentException("Los datos electrónicos guardados no son válidos.", error)
        }
        // Missing keys default to EUR and the general regime, so an older snapshot without these
        // fields is still accepted.
        require(
            details.optString("currency", "EUR") == "EUR" &&
                details.optString("tax_regime", "general") == "general",
        ) {
            "Esta exportación admite EUR e IVA general. El régimen indicado todavía no está implementado."
        }

        val issuer = party(details, "issuer", invoice.issuerName, invoice.issuerTaxId, invoice.issuerEmail, invoice.issuerPhone)
        val buyer = party(
            details,
            "customer",
            invoice.customerName,
            invoice.customerTaxId,
            invoice.customerEmail,
            invoice.customerPhone,
        )
        // An individual recipient must be stored with person type F, which is the type that is
        // written as an Individual element below.
        require(invoice.recipientType != "individual" || buyer.personType == "F") {
            "Un particular debe identificarse como persona física."
        }
        val issueDate = date(invoice.issueDate, "fecha de emisión")
        // The numeric part must equal the stored sequence. For example, invoiceNumber "A-0007"
        // with series "A" gives "0007", which parses to 7 and matches sequenceNumber 7.
        val number = numberPart(invoice.invoiceNumber, invoice.series)
        require(number.toLongOrNull() == invoice.sequenceNumber) {
            "La numeración guardada no coincide con su secuencia."
        }
        // Called only for validation; the concept is written unchanged later, when no saved lines
        // exist.
        text(invoice.concept, 2_500, "concepto")
        val base = cents(invoice.baseAmount, "base imponible")
        val vat = cents(invoice.taxAmount, "cuota IVA")
        val total = cents(invoice.totalAmount, "total")
        require(invoice.taxRate.isFinite()) { "El porcentaje de IVA no es válido." }
        // stripTrailingZeros together with compareTo makes 21.0 and 21 compare equal, so a double
        // such as 21.0 still matches "21".
        val rate = BigDecimal.valueOf(invoice.taxRate).stripTrailingZeros()
        require(listOf("4", "10", "21").any { rate.compareTo(BigDecimal(it)) == 0 }) {
            "Solo están implementados los tipos de IVA general 4, 10 y 21 %. Exenciones y otros regímenes requieren otro tratamiento."
        }
        // VAT is recomputed from the base and rounded half up to cents. For example, 10.05 × 21 /
        // 100 = 2.1105 gives 2.11, and the stored cuota must equal this exactly.
        val recalculatedVat = base.multiply(rate).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
        // The total must be exactly base plus VAT. Stored amounts are never adjusted here; a
        // mismatch only stops the export.
        require(recalculatedVat.compareTo(vat) == 0 && base.add(vat).compareTo(total) == 0) {
            "Los importes guardados no cuadran. No se cambiarán al exportar: revisa la factura."
        }
        val savedLines = invoiceExportLines(invoice)
        // An invoice counts as corrective only when it is linked to a positive original invoice
        // id; everything else is treated as an ordinary invoice.
        val corrective = invoice.correctionOfInvoiceId > 0
        if (!corrective) {
            require(base.signum() >= 0) { "Una base negativa requiere una factura rectificativa vinculada." }
            // An ordinary invoice must have every correction field blank, so leftover correction
            // data without a link is rejected instead of being silently dropped.
            require(
                listOf(
                    invoice.correctionReason,
                    invoice.correctionReasonCode,
                    invoice.correctionMethod,
                    invoice.originalInvoiceNumber,
                    invoice.originalSeries,
                    invoice.originalIssueDate,
                    invoice.correctionPeriodFrom,
                    invoice.correctionPeriodTo,
                ).all(String::isBlank),
            ) {
                "La rectificación no está vinculada a una factura original."
            }
        }

        // The root is parsed from a literal so that the fe prefix is bound on it. Children added
        // through addElement use createElement and carry no namespace.
        val document = FacturaeXml.parse(
            """<fe:Facturae xmlns:fe="$FORMAT_NAMESPACE"/>""".toByteArray(Charsets.UTF_8),
        )
        val root = document.documentElement
        val fileHeader = root.addElement("FileHeader")
        fileHeader.addElement("SchemaVersion", FORMAT_VERSION)
        fileHeader.addElement("Modality", "I")
        fileHeader.addElement("InvoiceIssuerType", "EM")
        val batch = fileHeader.addElement("Batch")
        // The batch identifier combines the issuer tax id with the full invoice number and is
        // limited to 70 characters.
        batch.addElement("BatchIdentifier", text("${issuer.taxId}-${invoice.invoiceNumber}", 70, "identificador de lote"))
        batch.addElement("InvoicesCount", "1")
        // Wraps a value in a child TotalAmount element with two decimals, the nesting shared by
        // the batch totals and the tax amounts.
        fun Element.amount(name: String, value: BigDecimal) =
            addElement(name).addElement("TotalAmount", money(value))
        // The batch holds one invoice, so the invoice total, outstanding and executable amounts
        // are all the invoice total.
        batch.amount("TotalInvoicesAmount", total)
        batch.amount("TotalOutstandingAmount", total)
        batch.amount("TotalExecutableAmount", total)
        batch.addElement("InvoiceCurrencyCode", "EUR")

        val parties = root.addElement("Parties")
        // The country code is written as ESP because snapshotAddress rejects any other country.
        fun Element.writeAddress(value: Address) {
            val address = addElement("AddressInSpain")
            address.addElement("Address", value.street)
            address.addElement("PostCode", value.postalCode)
            address.addElement("Town", value.city)
            address.addElement("Province", value.province)
            address.addElement("CountryCode", "ESP")
        }
        // The public flag is passed only for the buyer. The seller therefore never gets
        // administrative centres, and only public recipients need the dir3 snapshot.
        fun writeParty(parent: Element, value: Party, public: Boolean = false) {
            val taxId = parent.addElement("TaxIdentification")
            taxId.addElement("PersonTypeCode", value.personType)
            taxId.addElement("ResidenceTypeCode", "R")
            taxId.addElement("TaxIdentificationNumber", value.taxId)
            if (public) {
                val dir3 = details.optJSONObject("dir3")
                    ?: throw IllegalArgumentException("Faltan los tres centros DIR3 guardados.")
                val centres = parent.addElement("AdministrativeCentres")
                // Three centres are written in a fixed order, each pairing a snapshot key with the
                // role code emitted for it.
                listOf(
                    "accounting_office" to "01",
                    "managing_body" to "02",
                    "processing_unit" to "03",
                ).forEach { (key, role) ->
                    val label = when (key) {
                        "accounting_office" -> "oficina contable"
                        "managing_body" -> "órgano gestor"
                        else -> "unidad tramitadora"
                    }
                    val code = text(dir3.optString(key), 9, "código DIR3 de $label")
                    // The text call above already caps the code at 9 characters. This regex also
                    // requires exactly nine uppercase letters or digits.
                    require(Regex("[A-Z0-9]{9}").matches(code)) {
                        "El código DIR3 de $label debe tener 9 caracteres alfanuméricos en mayúsculas."
                    }
                    val centre = centres.addElement("AdministrativeCentre")
                    centre.addElement("CentreCode", code)
                    centre.addElement("RoleTypeCode", role)
                    val address = dir3.optJSONObject("${key}_address")
                        ?: throw IllegalArgumentException("Falta la dirección guardada de $label.")
                    // Each centre's address must also pass the Spanish address checks, under a
                    // label naming the centre.
                    centre.writeAddress(snapshotAddress(address, label))
                }
            }
            // The person type chooses both the element name and which name fields are written:
            // split name parts for F, a single corporate name otherwise.
            val identity = parent.addElement(if (value.personType == "F") "Individual" else "LegalEntity")
            if (value.personType == "F") {
                identity.addElement("Name", value.firstName)
                identity.addElement("FirstSurname", value.lastName1)
                // The second surname is optional; party only validates it when it is present.
                if (value.lastName2.isNotEmpty()) identity.addElement("SecondSurname", value.lastName2)
            } else {
                identity.addElement("CorporateName", value.name)
            }
            identity.writeAddress(value.address)
            // ContactDetails is added only when at least one contact value exists, with the
            // telephone written before the email.
            if (value.email.isNotEmpty() || value.phone.isNotEmpty()) {
                val contact = identity.addElement("ContactDetails")
                if (value.phone.isNotEmpty()) contact.addElement("Telephone", value.phone)
                if (value.email.isNotEmpty()) contact.addElement("ElectronicMail", value.email)
            }
        }
        writeParty(parties.addElement("SellerParty"), issuer)
        writeParty(
            parties.addElement("BuyerParty"),
            buyer,
            invoice.recipientType == "public",
        )

        val invoices = root.addElement("Invoices")
        val facturaeInvoice = invoices.addElement("Invoice")
        val header = facturaeInvoice.addElement("InvoiceHeader")
        header.addElement("InvoiceNumber", number)
        if (invoice.series.isNotEmpty()) {
            header.addElement("InvoiceSeriesCode", text(invoice.series, 20, "serie"))
        }
        header.addElement("InvoiceDocumentType", "FC")
        // The class code depends only on whether a link to an original invoice exists.
        header.addElement("InvoiceClass", if (corrective) "OR" else "OO")
        if (corrective) {
            // Both the word "differences" and the code "02" are accepted, but "02" is always what
            // gets written below.
            require(
                invoice.correctionMethod == "differences" || invoice.correctionMethod == "02",
            ) { "Solo está implementada la rectificación por diferencias." }
            // The corrective series must be non-blank and differ from the original series, so
            // corrective and ordinary numbering stay in separate series.
            require(invoice.series.isNotBlank() && invoice.series != invoice.originalSeries) {
                "La rectificativa requiere una serie específica distinta de la original."
            }
            require(invoice.correctionOfInvoiceId != invoice.id) {
                "Una factura no puede rectificarse a sí misma."
            }
            val reasonCodes = mapOf(
                "01" to "Número de la factura",
                "02" to "Serie de la factura",
                "03" to "Fecha expedición",
                "04" to "Nombre y apellidos/Razón Social-Emisor",
                "05" to "Nombre y apellidos/Razón Social-Receptor",
                "06" to "Identificación fiscal Emisor/obligado",
                "07" to "Identificación fiscal Receptor",
                "08" to "Domicilio Emisor/Obligado",
                "09" to "Domicilio Receptor",
                "10" to "Detalle Operación",
                "11" to "Porcentaje impositivo a aplicar",
                "12" to "Cuota tributaria a aplicar",
                "13" to "Fecha/Periodo a aplicar",
                "14" to "Clase de factura",
                "15" to "Literales legales",
                "16" to "Base imponible",
                "80" to "Cálculo de cuotas repercutidas",
                "81" to "Cálculo de cuotas retenidas",
                "82" to "Base imponible modificada por devolución de envases / embalajes",
                "83" to "Base imponible modificada por descuentos y bonificaciones",
                "84" to "Base imponible modificada por resolución firme, judicial o administrativa",
                "85" to "Base imponible modificada cuotas repercutidas no satisfechas. Auto de declaración de concurso",
            )
            // The stored code must be one of the keys above. Its description comes from this
            // table, not from the stored reason text.
            val reasonDescription = reasonCodes[invoice.correctionReasonCode]
                ?: throw IllegalArgumentException("Falta un código válido del motivo de rectificación.")
            val periodStart = date(invoice.correctionPeriodFrom, "inicio del período fiscal rectificado")
            val periodEnd = date(invoice.correctionPeriodTo, "fin del período fiscal rectificado")
            // LocalDate comparison allows a period of a single day, where start equals end.
            require(periodStart <= periodEnd) {
                "El período fiscal de la rectificación está invertido."
            }
            val originalIssueDate = date(invoice.originalIssueDate, "fecha de la factura original")
            // The corrective may share the original's issue date but may not be earlier.
            require(originalIssueDate <= issueDate) {
                "La fecha de la rectificativa es anterior a la original."
            }
            val correction = header.addElement("Corrective")
            // The original number goes through the same series-stripping and digit checks as the
            // current number.
            correction.addElement(
                "InvoiceNumber",
                numberPart(invoice.originalInvoiceNumber, invoice.originalSeries),
            )
            if (invoice.originalSeries.isNotBlank()) {
                correction.addElement("InvoiceSeriesCode", text(invoice.originalSeries, 20, "serie original"))
            }
            correction.addElement("ReasonCode", invoice.correctionReasonCode)
            correction.addElement("ReasonDescription", reasonDescription)
            correction.addElement("TaxPeriod").apply {
                addElement("StartDate", periodStart.toString())
                addElement("EndDate", periodEnd.toString())
            }
            correction.addElement("CorrectionMethod", "02")
            correction.addElement("CorrectionMethodDescription", "Rectificación por diferencias")
            correction.addElement(
                "AdditionalReasonDescription",
                text(invoice.correctionReason, 2_500, "motivo de rectificación"),
            )
            correction.addElement("InvoiceIssueDate", originalIssueDate.toString())
        }
        val issue = facturaeInvoice.addElement("InvoiceIssueData")
        issue.addElement("IssueDate", issueDate.toString())
        // An explicit operation date is optional; if present, it must parse and it takes priority
        // over one derived from service dates.
        val operationDate = invoice.fiscalOperationDate
            .takeIf { it.isNotBlank() }
            ?.let { date(it, "fecha de operación fiscal guardada") }
        operationDate?.let { issue.addElement("OperationDate", it.toString()) }
        // Service dates decide the extra elements. A blank end means a single day. If the service
        // was on the 3rd and the invoice was issued on the 5th, with no stored operation date,
        // OperationDate becomes the 3rd. A range from the 3rd to the 10th instead writes an
        // InvoicingPeriod.
        if (invoice.serviceFrom.isNotBlank()) {
            val from = date(invoice.serviceFrom, "fecha del servicio")
            val to = if (invoice.serviceTo.isBlank()) from else date(invoice.serviceTo, "fin del servicio")
            require(from <= to) { "Las fechas del servicio están invertidas." }
            if (operationDate == null && from == to && from != issueDate) {
                issue.addElement("OperationDate", from.toString())
            }
            if (from != to) {
                issue.addElement("InvoicingPeriod").apply {
                    addElement("StartDate", from.toString())
                    addElement("EndDate", to.toString())
                }
            }
        } else require(invoice.serviceTo.isBlank()) { "Falta la fecha inicial del servicio." }
        issue.addElement("InvoiceCurrencyCode", "EUR")
        issue.addElement("TaxCurrencyCode", "EUR")
        issue.addElement("LanguageName", "es")
        // Both references are optional in the snapshot and are limited to 20 characters when
        // present.
        val fileReference = details.optString("file_reference")
        val contractReference = details.optString("contract_reference")
        if (fileReference.isNotBlank()) {
            issue.addElement("FileReference", text(fileReference, 20, "referencia de expediente"))
        }
        if (contractReference.isNotBlank()) {
            issue.addElement("ReceiverContractReference", text(contractReference, 20, "referencia de contrato"))
        }

        // The default tax amount is the invoice-level VAT. Lines pass null, so each line repeats
        // the rate and its base but no per-line amount.
        fun Element.writeTaxes(
            taxableBase: BigDecimal,
            taxAmount: BigDecimal? = vat,
        ) {
            val taxes = addElement("TaxesOutputs")
            val tax = taxes.addElement("Tax")
            tax.addElement("TaxTypeCode", "01")
            tax.addElement("TaxRate", rate.toPlainString())
            tax.amount("TaxableBase", taxableBase)
            taxAmount?.let { tax.amount("TaxAmount", it) }
        }
        facturaeInvoice.writeTaxes(base)
        val totals = facturaeInvoice.addElement("InvoiceTotals")
        // Gross amount before and after general discounts are both the base, since no
        // invoice-level discounts or charges are written. Withholdings are fixed at zero.
        totals.addElement("TotalGrossAmount", money(base))
        totals.addElement("TotalGrossAmountBeforeTaxes", money(base))
        totals.addElement("TotalTaxOutputs", money(vat))
        totals.addElement("TotalTaxesWithheld", "0.00")
        totals.addElement("InvoiceTotal", money(total))
        totals.addElement("TotalOutstandingAmount", money(total))
        totals.addElement("TotalExecutableAmount", money(total))

        val items = facturaeInvoice.addElement("Items")
        // Without saved lines, a single line is synthesized from the concept, with quantity 1 and
        // the whole base as its price.
        if (savedLines.isEmpty()) {
            val line = items.addElement("InvoiceLine")
            line.addElement("ItemDescription", invoice.concept)
            line.addElement("Quantity", "1")
            line.addElement("UnitPriceWithoutTax", money(base))
            line.addElement("TotalCost", money(base))
            line.addElement("GrossAmount", money(base))
            line.writeTaxes(base)
        } else {
            for (savedLine in savedLines) {
                val line = items.addElement("InvoiceLine")
                val lineBase = BigDecimal(savedLine.baseAmount)
                // The gross amount is quantity × unit price, rounded half up to cents. For
                // example, 3 × 12.345 = 37.035 gives 37.04.
                val gross = BigDecimal(savedLine.quantity).multiply(BigDecimal(savedLine.unitPrice))
                    .setScale(2, RoundingMode.HALF_UP)
                line.addElement("ItemDescription", text(savedLine.description, 2_500, "concepto de línea"))
                line.addElement("Quantity", savedLine.quantity)
                line.addElement("UnitPriceWithoutTax", savedLine.unitPrice)
                line.addElement("TotalCost", money(gross))
                // A discount is written only for a positive percentage. Its amount is gross minus
                // the saved line base, for example 100.00 − 90.00 = 10.00.
                if (BigDecimal(savedLine.discountPercent).signum() > 0) {
                    val discount = line.addElement("DiscountsAndRebates").addElement("Discount")
                    discount.addElement("DiscountReason", "Descuento comercial")
                    discount.addElement("DiscountRate", savedLine.discountPercent)
                    discount.addElement("DiscountAmount", money(gross.subtract(lineBase)))
                }
                line.addElement("GrossAmount", money(lineBase))
                // The line's GrossAmount and taxable base are the saved base after discount, not
                // the recomputed gross.
                line.writeTaxes(lineBase, taxAmount = null)
            }
        }

        // A null result means no PaymentDetails block is written. The block, when present, pays
        // the full invoice total as a single installment.
        val payment = facturaeTransferPayment(
            details,
            invoice.paymentMethod,
            invoice.issueDate,
            invoice.dueDate,
            invoice.iban,
            corrective,
        )
        if (payment != null) {
            val installment = facturaeInvoice.addElement("PaymentDetails").addElement("Installment")
            installment.addElement("InstallmentDueDate", payment.dueDate)
            installment.addElement("InstallmentAmount", total.toPlainString())
            installment.addElement("PaymentMeans", "04")
            installment.addElement("AccountToBeCredited").addElement("IBAN", payment.iban)
        }
        // Without the QR flag, no QR is produced. Otherwise test invoices get the preproduction
        // mark and all others get the production mark.
        val fiscalQr = when {
            !includeFiscalQr -> null
            isFiscalTestInvoice(invoice) -> VerifactuQr.preproductionMark(invoice)
            else -> VerifactuQr.productionMark(invoice)
        }
        // Present items are joined with newlines in a fixed order. The due date is parsed again,
        // so an invalid stored value fails here and a valid one prints in ISO form.
        val additionalInformation = buildList {
            fiscalQr?.let { add("$VERIFACTU_QR: ${it.url}") }
            if (invoice.paymentTerms.isNotBlank()) add(invoice.paymentTerms)
            if (invoice.paymentMethod.isNotBlank()) add("Forma de pago: ${invoice.paymentMethod}")
            if (invoice.dueDate.isNotBlank()) add("Vencimiento: ${date(invoice.dueDate, "vencimiento")}")
            if (invoice.iban.isNotBlank()) add("IBAN: ${invoice.iban}")
            if (invoice.notes.isNotBlank()) add(invoice.notes)
        }.joinToString("\n")
        // The joined text goes through text(), so more than 2,500 characters makes the export fail
        // instead of being cut short.
        if (additionalInformation.isNotEmpty()) {
            facturaeInvoice.addElement("AdditionalData").addElement(
                "InvoiceAdditionalInformation",
                text(additionalInformation, 2_500, "información adicional"),
            )
        }
        // The bytes are returned only after FacturaeXml.validate has run on the serialized output.
        return FacturaeXml.serialize(document).also { FacturaeXml.validate(it) }
    }

    private data class Address(
        val street: String,
        val postalCode: String,
        val city: String,
        val province: String,
    )

    /**
     * For type J, the first name and both surnames are empty strings; the email and phone may be
     * empty for either type.
     */
    private data class Party(
        val name: String,
        val taxId: String,
        val personType: String,
        val address: Address,
        val firstName: String,
        val lastName1: String,
        val lastName2: String,
        val email: String,
        val phone: String,
    )

    /**
     * Reads the party object under key from the snapshot, while the fiscal name, tax id and
     * contacts come from the invoice columns. It checks that the two sources agree.
     */
    private fun party(
        details: JSONObject,
        key: String,
        name: String,
        taxId: String,
        email: String,
        phone: String,
    ): Party {
        val label = if (key == "issuer") "emisor" else "cliente"
        val entity = details.optJSONObject(key)
            ?: throw IllegalArgumentException("Faltan los datos guardados del $label.")
        val personType = entity.optString("person_type")
        require(personType in setOf("F", "J")) {
            "Falta indicar si el $label es persona física o jurídica."
        }
        /**
         * The limit on the fiscal name depends on the type: 80 characters for J and 122 for F.
         */
        text(name, if (personType == "J") 80 else 122, "nombre fiscal del $label")
        text(taxId, 30, "NIF del $label")
        val firstName = if (personType == "F") text(entity.optString("first_name"), 40, "nombre del $label") else ""
        val surname1 = if (personType == "F") text(entity.optString("last_name1"), 40, "primer apellido del $label") else ""
        val surname2 = if (personType == "F") entity.optString("last_name2").also {
            if (it.isNotEmpty()) text(it, 40, "segundo apellido del $label")
        } else ""
        if (personType == "F") {
            // The split name parts are joined, whitespace is collapsed and the result is compared
            // without regard to case. For example, "ana" and "garcía" match the stored name "Ana
            // García".
            val naturalName = listOf(firstName, surname1, surname2)
                .filter(String::isNotBlank)
                .joinToString(" ")
                .trim()
                .replace(Regex("\\s+"), " ")
            require(
                naturalName.equals(name.trim().replace(Regex("\\s+"), " "), ignoreCase = true),
            ) { "El nombre y apellidos del $label no coinciden con el nombre fiscal guardado en la factura." }
        }
        if (email.isNotEmpty()) text(email, 60, "correo del $label")
        if (phone.isNotEmpty()) text(phone, 15, "teléfono del $label")
        return Party(name, taxId, personType, snapshotAddress(entity, label), firstName, surname1, surname2, email, phone)
    }

    /** Lee y valida la dirección española guardada en el snapshot. */
    private fun snapshotAddress(json: JSONObject, label: String): Address {
        // Only addresses explicitly marked ESP are accepted, matching the fixed country code
        // written by writeAddress.
        require(json.optString("country_code") == "ESP") {
            "Esta exportación requiere dirección española explícita (ESP) de $label."
        }
        val postal = json.optString("postal_code")
        // The postal code must be exactly five digits.
        require(Regex("[0-9]{5}").matches(postal)) {
            "Falta un código postal español válido de $label."
        }
        return Address(
            text(json.optString("street"), 80, "dirección de $label"),
            postal,
            text(json.optString("city"), 50, "población de $label"),
            text(json.optString("province"), 20, "provincia de $label"),
        )
    }

    /**
     * Strips the series from the full number when it is joined by "-" or "/". For example, series
     * "B" and full "B/12" give "12". A full number made only of digits is accepted as it is, and
     * any other form throws.
     */
    private fun numberPart(full: String, series: String): String {
        val part = when {
            series.isEmpty() -> full
            full.startsWith("$series-") -> full.removePrefix("$series-")
            full.startsWith("$series/") -> full.removePrefix("$series/")
            full.all(Char::isDigit) -> full
            else -> throw IllegalArgumentException("El número de factura no corresponde a su serie guardada.")
        }
        text(part, 20, "número de factura")
        // After stripping, the part must be at most 20 digits and nothing else.
        require(Regex("[0-9]+").matches(part)) {
            "El número de factura debe conservar su secuencia numérica."
        }
        return part
    }

    private fun cents(value: Double, label: String): BigDecimal {
        require(value.isFinite()) { "Importe no válido: $label." }
        return try {
            // BigDecimal.valueOf goes through the double's shortest decimal form, so 12.5 becomes
            // 12.50. UNNECESSARY throws for 0.1 + 0.2 = 0.30000000000000004, which is reported as
            // having more than two decimals.
            BigDecimal.valueOf(value).setScale(2, RoundingMode.UNNECESSARY)
        } catch (error: ArithmeticException) {
            throw IllegalArgumentException("El importe guardado de $label tiene más de dos decimales.", error)
        }
    }

    private fun text(value: String, maxLength: Int, label: String): String {
        require(value.isNotBlank() && value.length <= maxLength) {
            "Falta $label o supera $maxLength caracteres."
        }
        // Allows only the character ranges valid in XML 1.0. Unpaired surrogates fall in the
        // excluded D800–DFFF range and are rejected.
        require(value.codePoints().allMatch { codePoint ->
            codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD ||
                codePoint in 0x20..0xD7FF || codePoint in 0xE000..0xFFFD ||
                codePoint in 0x10000..0x10FFFF
        }) { "El campo $label contiene caracteres no válidos para XML." }
        // The value is returned unchanged; no trimming or escaping happens here.
        return value
    }

    private fun date(value: String, label: String): LocalDate =
        try {
            // Accepts only ISO yyyy-MM-dd dates. A blank or malformed string is reported with the
            // field label.
            LocalDate.parse(value)
        } catch (error: Exception) {
            throw IllegalArgumentException("Falta una $label válida (AAAA-MM-DD).", error)
        }

    /**
     * Creates an element without a namespace, appends it as the last child and, when value is
     * null, leaves it empty so it can hold nested children.
     */
    private fun Element.addElement(name: String, value: String? = null): Element {
        val element = ownerDocument.createElement(name)
        appendChild(element)
        value?.let { element.textContent = it }
        return element
    }

    /**
     * setScale without a rounding mode pads 5 to 5.00, but throws ArithmeticException for a value
     * with more than two nonzero decimals.
     */
    private fun money(value: BigDecimal): String = value.setScale(2).toPlainString()
}
