/*
 * Creates the passenger-transport PDFs with PDFBox: quotes, circuit work orders and invoices. Each
 * public function checks its input, picks a target file, fills the document information and hands
 * a fresh PDDocument to a writer, then saves the file and can open it. Each writer holds one open
 * content stream and a y cursor measured in points from the page bottom. It lowers y as it draws
 * blocks and starts a new page when a block would cross its bottom margin. The work order and
 * invoice writers end with a pass that reopens every page to add footers, so the page count is
 * final. Every string passes through a mapping that keeps only characters the Helvetica Type 1
 * fonts can show.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerInvoiceStatus
import es.rentatec.decatransportes.model.PassengerService
import java.awt.Color
import java.awt.Desktop
import java.io.File
import java.math.BigDecimal
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * Holds the public entry points and the helpers they share. Each writer class keeps its own page
 * state, while colours, fonts, money, date and file-name helpers sit at the bottom of the object.
 */
object PassengerPdfDocuments {
    /**
     * Builds a quote for one service, or for a whole circuit when circuitServices is given, and
     * returns the saved file. The itinerary and amounts are computed first, then the file name is
     * chosen, then the writer draws into a new document that saveQuote writes through a temporary
     * file. The PDF is opened only when open is true.
     */
    fun createQuote(
        service: PassengerService,
        circuitServices: List<PassengerService> = emptyList(),
        companyName: String = "",
        companyTaxId: String = "",
        logoBytes: ByteArray? = null,
        customer: PassengerClient? = null,
        billingProfile: PassengerBillingProfile? = null,
        options: PassengerQuoteOptions = PassengerQuoteOptions(),
        open: Boolean = true,
        outputDirectory: File? = null
    ): File {
        val itinerary = passengerQuoteItinerary(service, circuitServices)
        val amounts = passengerQuoteAmounts(itinerary.map { it.salePrice }, options)
        // A blank reference falls back to the id, so the title and the file name always have some
        // text.
        val reference = service.reference.ifBlank { service.id.toString() }
        // The sanitised form goes only into the file name; the document title keeps the reference
        // as entered.
        val safeReference = safeFilePart(reference)
        // The folder is checked before any PDF work.
        val target = quoteTarget(outputDirectory ?: downloads(), "Presupuesto-$safeReference.pdf")
        PDDocument().use { document ->
            document.documentInformation.apply {
                title = "Presupuesto $reference"
                author = companyName
                creator = "RentaTec"
                subject = "Propuesta comercial de transporte de viajeros"
            }
            // use() closes the writer, and with it its page stream, before saveQuote runs.
            PassengerQuotePdfWriter(
                document,
                service,
                itinerary,
                companyName,
                companyTaxId,
                customer,
                billingProfile,
                options,
                amounts,
                logoBytes
            ).use { writer -> writer.write() }
            saveQuote(document, target)
        }
        // openPdf ignores any failure, so a missing viewer never turns a saved quote into an error
        // for the caller.
        if (open) openPdf(target)
        return target
    }

    /**
     * A quote's file in the folder under a name not yet taken (unique). An existing folder is reused;
     * otherwise it must be creatable, or the quote is abandoned.
     */
    internal fun quoteTarget(folder: File, fileName: String): File {
        // A plain file at this path also ends here: isDirectory is false and mkdirs cannot create
        // a folder over it.
        if (!folder.isDirectory && !folder.mkdirs()) {
            throw IllegalArgumentException("No se puede abrir la carpeta del presupuesto.")
        }
        return unique(folder, fileName)
    }

    /**
     * Saves into a hidden temporary file in the target's own folder and then moves it to the
     * target name, so that name appears only once the whole PDF is written. Files.move is called
     * without REPLACE_EXISTING, so it throws instead of overwriting if another file has taken the
     * name since quoteTarget chose it.
     */
    internal fun saveQuote(document: PDDocument, target: File) {
        val pending = File.createTempFile(".rentatec-quote-", ".pdf", target.parentFile)
        try {
            document.save(pending)
            Files.move(pending.toPath(), target.toPath())
        } finally {
            // After a successful move the temporary path no longer exists and delete just returns
            // false. After a failed save or move it removes the partial file.
            pending.delete()
        }
    }

    /**
     * Builds the work order for the stages of one circuit and returns the file, which is opened
     * only on request. The stages are deduplicated and sorted before the writer sees them, because
     * the writer takes its reference from the first stage and its period from the first and last.
     */
    fun createCircuitWorkOrder(
        services: List<PassengerService>,
        companyName: String,
        logoBytes: ByteArray? = null,
        open: Boolean = false,
        recipientName: String = ""
    ): File {
        // Empty input is rejected first, because first() would throw on an empty list.
        if (services.isEmpty()) throw IllegalArgumentException("No se encontraron jornadas del circuito.")
        val collectiveId = services.first().tripGroupId
        // A tripGroupId of zero or below is rejected, and so is a list whose stages come from more
        // than one circuit.
        require(collectiveId > 0L && services.all { it.tripGroupId == collectiveId }) {
            "Selecciona únicamente las jornadas de un mismo circuito."
        }
        val itinerary = services
            .distinctBy { service -> service.id.takeIf { id -> id > 0L } ?: service }
            .sortedWith(
                compareBy<PassengerService> { it.date }
                    .thenBy { it.startTime }
                    .thenBy { it.tripDay }
                    .thenBy { it.reference }
            )
        val firstService = itinerary.first()
        // A blank reference on the first stage falls back to the circuit id.
        val reference = firstService.reference.ifBlank { collectiveId.toString() }
        val safeReference = safeFilePart(reference)
        // Work orders never overwrite an existing file: unique appends -2, -3 and so on to a name
        // that is already taken.
        val target = unique(downloads(), "Parte-trabajo-circuito-$safeReference.pdf")
        PDDocument().use { document ->
            document.documentInformation.apply {
                // The title uses the first non-blank trip name in itinerary order, or the
                // sanitised reference when no stage has one.
                title = "Parte de trabajo - ${itinerary.firstOrNull { it.tripName.isNotBlank() }?.tripName ?: safeReference}"
                author = companyName
                creator = "RentaTec"
                subject = "Circuito del ${displayDate(itinerary.first().date)} al ${displayDate(itinerary.last().date)}"
            }
            CircuitWorkOrderPdfWriter(
                doc = document,
                stages = itinerary,
                companyName = companyName,
                logoBytes = logoBytes,
                recipientName = recipientName
            ).use { writer -> writer.write() }
            // Saved straight to the target, without the temporary file used for quotes and
            // invoices.
            document.save(target)
        }
        if (open) openPdf(target)
        return target
    }

    /**
     * Checks the invoice, draws it and saves it in Downloads as Factura-<number>-<issuer tax
     * id>.pdf, replacing an earlier export of the same invoice. Every require runs before the
     * document or the Downloads folder is touched, so a rejected invoice leaves nothing on disk.
     */
    fun createInvoice(
        invoice: PassengerInvoice,
        open: Boolean = true,
        logoBytes: ByteArray? = null
    ): File {
        require(invoice.invoiceNumber.isNotBlank()) { "La factura no tiene numeración." }
        // The issue date must be ISO yyyy-MM-dd for LocalDate.parse. runCatching turns a parse
        // failure into a false check, so the user sees the Spanish message instead of a parse
        // exception.
        require(runCatching { LocalDate.parse(invoice.issueDate) }.isSuccess) {
            "La fecha de factura no es válida."
        }
        require(invoice.issuerName.isNotBlank() && invoice.issuerTaxId.isNotBlank()) { "Faltan datos fiscales del emisor." }
        require(invoice.issuerAddress.isNotBlank()) { "Falta el domicilio fiscal del emisor." }
        require(invoice.customerName.isNotBlank() && invoice.customerTaxId.isNotBlank()) { "Faltan datos fiscales del cliente." }
        require(invoice.customerAddress.isNotBlank()) { "Falta el domicilio fiscal del cliente." }
        require(invoice.concept.isNotBlank()) { "Falta el concepto de la factura." }
        // The result is discarded. The call runs before any file work, so an exception it raises
        // stops the invoice while nothing exists on disk yet.
        invoiceExportLines(invoice)
        // A positive correctionOfInvoiceId marks a corrective invoice. It must name the original
        // invoice and a reason, and only the "differences" method is accepted, which matches the
        // wording InvoicePdfWriter.write prints for such invoices.
        if (invoice.correctionOfInvoiceId > 0L) {
            require(invoice.originalInvoiceNumber.isNotBlank() && invoice.correctionReason.isNotBlank()) {
                "La rectificativa debe identificar la factura original y el motivo."
            }
            require(invoice.correctionMethod == "differences") {
                "Modalidad de rectificación no compatible con este documento."
            }
        }
        val safeNumber = safeFilePart(invoice.invoiceNumber).ifBlank { "factura" }
        val safeTaxId = safeFilePart(invoice.issuerTaxId)
        // Test invoices get a PRUEBA prefix in both the file name and the title, so they never
        // share a file with a real invoice that has the same number and issuer.
        val isPreproductionTest = isFiscalTestInvoice(invoice)
        // No unique suffix here: the same number and issuer always map to the same file, and the
        // move below replaces it.
        val target = File(
            downloads(),
            "${if (isPreproductionTest) "PRUEBA-" else ""}Factura-$safeNumber-$safeTaxId.pdf"
        )
        PDDocument().use { document ->
            document.documentInformation.apply {
                title = "${if (isPreproductionTest) "PRUEBA - " else ""}Factura ${invoice.invoiceNumber}"
                author = invoice.issuerName
                subject = "Factura emitida por ${invoice.issuerName} a ${invoice.customerName}"
                creator = invoice.issuerName
                keywords = "factura, ${invoice.invoiceNumber}, ${invoice.customerName}"
            }
            InvoicePdfWriter(
                doc = document,
                invoice = invoice,
                logoBytes = logoBytes,
                isPreproductionTest = isPreproductionTest
            ).use { writer -> writer.write() }
            // The temporary file is created in the target's folder, so the move below stays within
            // one file system.
            val pending = File.createTempFile(".rentatec-invoice-", ".pdf", target.parentFile)
            try {
                document.save(pending)
                try {
                    // ATOMIC_MOVE asks for a single rename that replaces the old file in one step.
                    // File systems that cannot do this throw AtomicMoveNotSupportedException and
                    // get a plain replacing move instead.
                    Files.move(
                        pending.toPath(),
                        target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(pending.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // As in saveQuote, this only finds something to delete when saving or moving
                // failed.
                pending.delete()
            }
        }
        if (open) openPdf(target)
        return target
    }

    /**
     * Draws a work order into doc from top to bottom, with one open content stream at a time. Each
     * block measures its height, calls ensure or nextPage when it would pass bottom, draws at y
     * and then lowers y. write() must be called once, and footers() adds page numbers at the end.
     * stages must not be empty and should already be sorted, because the reference and period come
     * from its first and last entries.
     */
    private class CircuitWorkOrderPdfWriter(
        private val doc: PDDocument,
        private val stages: List<PassengerService>,
        private val companyName: String,
        logoBytes: ByteArray?,
        private val recipientName: String
    ) : AutoCloseable {
        /**
         * Measurements are in PDF points. Margins of 44 pt leave usable at about 507 pt of the 595
         * pt A4 width. Content stops 64 pt above the page bottom, above the footer drawn between
         * 31 and 47 pt.
         */
        private val left = 44f
        private val pageWidth = PDRectangle.A4.width
        private val pageHeight = PDRectangle.A4.height
        private val usable = pageWidth - left * 2f
        private val bottom = 64f
        /**
         * A logo that cannot be read becomes null and the work order is drawn without it; every
         * logo draw checks for null.
         */
        private val logo = logoBytes?.let {
            runCatching { PDImageXObject.createFromByteArray(doc, it, "company-logo") }.getOrNull()
        }
        /**
         * Caches each code point's printable replacement, filled by safe(), so each character is
         * checked against the font only once per writer.
         */
        private val encodedCharacters = mutableMapOf<Int, String>()
        private val circuitName = stages.firstOrNull { it.tripName.isNotBlank() }?.tripName ?: "Circuito"
        private val reference = stages.first().reference.ifBlank { stages.first().tripGroupId.toString() }
        private val period = "${displayDate(stages.first().date)} - ${displayDate(stages.last().date)}"

        /**
         * The stream of the current page. nextPage replaces it, and close() must have run before
         * the document is saved.
         */
        private var out: PDPageContentStream
        private var y = pageHeight - 44f
        /**
         * Lets close() run more than once, from footers() and again from use(), without closing
         * the stream twice.
         */
        private var closed = false
        /**
         * The current day's label, repeated in the heading of continuation pages. It stays blank
         * until the first day title, so pages split inside the summary get no day line.
         */
        private var activeDay = ""

        init {
            val first = PDPage(PDRectangle.A4)
            doc.addPage(first)
            out = PDPageContentStream(doc, first)
        }

        override fun close() {
            if (!closed) {
                out.close()
                closed = true
            }
        }

        /**
         * Prints the header, then boxes that summarise the whole circuit, then one titled section
         * per date with boxes for each stage, and finally the footers. The summary boxes merge the
         * distinct values of all stages, so one customer shows once while two customers are listed
         * one per line.
         */
        fun write() {
            header()
            // groupBy keeps the itinerary order inside each day, and the sorted map orders the
            // days, so stages print in date, time and stage-day order.
            val days = stages.groupBy { it.date }.toSortedMap()
            field("CIRCUITO", circuitName)
            columns(
                "FECHAS",
                period,
                "PLANIFICACIÓN",
                "${days.size} jornadas · ${stages.size} ${if (stages.size == 1) "recorrido" else "recorridos"}"
            )
            columns(
                "CLIENTE",
                stages
                    .map { listOf(it.clientName, it.clientTaxId).filter(String::isNotBlank).joinToString(" · ") }
                    .filter(String::isNotBlank)
                    .distinct()
                    .joinToString("\n")
                    .ifBlank { "Pendiente" },
                "CONTACTO",
                stages
                    .map { listOf(it.contactName, it.contactPhone).filter(String::isNotBlank).joinToString(" · ") }
                    .filter(String::isNotBlank)
                    .distinct()
                    .joinToString("\n")
                    .ifBlank { "Sin contacto indicado" }
            )
            columns(
                "CONDUCTORES",
                stages.map { it.driverLabel }.distinct().joinToString("\n"),
                "AUTOCARES",
                stages.map { it.vehiclePlate.ifBlank { "Pendiente de asignar" } }.distinct().joinToString("\n")
            )
            // The total adds every stage's salePrice, while the driver collection adds only stages
            // with collectCash set. With stages at 100 and 50 where only the second is collected,
            // the boxes read 150,00 EUR and 50,00 EUR.
            val totalPrice = stages.sumOf { it.salePrice }
            val driverCollections = stages.filter { it.collectCash }
            columns(
                "PRECIO TOTAL DEL CIRCUITO",
                money(totalPrice),
                "COBRO POR EL CONDUCTOR",
                if (driverCollections.isEmpty()) {
                    "Sin cobro a cargo del conductor"
                } else {
                    money(driverCollections.sumOf { it.salePrice }) + " · Ver el desglose por recorrido"
                }
            )
            days.forEach { (date, dayStages) ->
                dayTitle(days.keys.indexOf(date) + 1, date)
                dayStages.forEachIndexed { stageIndex, stage ->
                    val stageReference = stage.reference.ifBlank { stage.id.toString() }
                    // A day with several stages numbers them as RECORRIDO 1, 2 and so on, while a
                    // day with a single stage labels it SERVICIO.
                    val stageLabel = if (dayStages.size > 1) {
                        "RECORRIDO ${stageIndex + 1} · $stageReference"
                    } else {
                        "SERVICIO · $stageReference"
                    }
                    // A missing origin or destination still prints a placeholder, so the route
                    // line is never empty.
                    val stageRoute = stage.origin.ifBlank { "Origen pendiente" } +
                        " -> " + stage.destination.ifBlank { "Destino pendiente" }
                    field(stageLabel, stageRoute)
                    columns(
                        "HORARIO PREVISTO",
                        "${stage.startTime} - ${stage.endTime}",
                        "VIAJEROS / ESTADO",
                        "${stage.passengers?.takeIf { it > 0 }?.toString() ?: "Por confirmar"} · ${stage.status.label}"
                    )
                    // These checks cover the whole circuit, not just this day. When every stage
                    // has the same customer and the same contact, the summary box already shows
                    // them and the box for each stage is skipped.
                    val hasSharedCustomer = stages
                        .map { Pair(it.clientName, it.clientTaxId) }
                        .distinct()
                        .size <= 1
                    val hasSharedContact = stages
                        .map { Pair(it.contactName, it.contactPhone) }
                        .distinct()
                        .size <= 1
                    if (!hasSharedCustomer || !hasSharedContact) {
                        columns(
                            "CLIENTE",
                            listOf(stage.clientName, stage.clientTaxId).filter(String::isNotBlank).joinToString(" · ")
                                .ifBlank { "Pendiente" },
                            "CONTACTO",
                            listOf(stage.contactName, stage.contactPhone).filter(String::isNotBlank).joinToString(" · ")
                                .ifBlank { "Sin contacto indicado" }
                        )
                    }
                    // A driver and coach box is added for each stage only when the circuit has
                    // more than one distinct pair of driver and plate.
                    if (stages.map { Pair(it.driverLabel, it.vehiclePlate) }.distinct().size > 1) {
                        columns(
                            "CONDUCTOR / EQUIPO",
                            stage.driverLabel,
                            "AUTOCAR",
                            stage.vehiclePlate.ifBlank { "Pendiente de asignar" }
                        )
                    }
                    // Description, stops, pickup place and instructions each get a box only when
                    // they have text.
                    stage.details.takeIf { it.isNotBlank() }?.let {
                        field("DESCRIPCIÓN DEL SERVICIO", it)
                    }
                    stage.intermediateStops.takeIf { it.isNotBlank() }?.let {
                        field("ITINERARIO Y PARADAS", it)
                    }
                    val coordinates = if (stage.loadingLatitude != null && stage.loadingLongitude != null) {
                        // Locale.ROOT always gives a decimal point and six decimals, so 0.5 and
                        // -1.25 print as "0.500000, -1.250000" in any system locale.
                        String.format(Locale.ROOT, "%.6f, %.6f", stage.loadingLatitude, stage.loadingLongitude)
                    } else {
                        ""
                    }
                    // The place name and the coordinates share one box on separate lines, and
                    // either may be missing.
                    val loadingPlace = listOf(
                        stage.loadingPlace,
                        coordinates
                    ).filter { it.isNotBlank() }.joinToString("\n")
                    if (loadingPlace.isNotBlank()) {
                        field("LUGAR DE RECOGIDA", loadingPlace)
                    }
                    val instructions = instructions(stage.notes)
                    if (instructions.isNotBlank()) {
                        field("INSTRUCCIONES PARA EL CONDUCTOR", instructions)
                    }
                    // The price label says jornada when the stage is alone on its day and
                    // recorrido otherwise; the collect text follows collectCash.
                    columns(
                        if (dayStages.size == 1) "PRECIO DE LA JORNADA / COBRO" else "PRECIO DEL RECORRIDO / COBRO",
                        money(stage.salePrice) + if (stage.collectCash) " · Cobrar al cliente" else " · Sin cobro por el conductor",
                        "REFERENCIA DECA",
                        when {
                            // The first matching case wins: no document id gives "Pendiente" even
                            // when decaNeedsUpdate is set, and a document flagged for update shows
                            // its number with a note.
                            stage.decaDocumentId <= 0L -> "Pendiente"
                            stage.decaNeedsUpdate -> "#${stage.decaDocumentId} · Pendiente de actualizar"
                            else -> "#${stage.decaDocumentId}"
                        }
                    )
                }
            }
            // Runs after every page exists, so the footers can show the final page count.
            footers()
        }

        /**
         * Draws the company name, the title, the subtitle with the period, and a rule. When a logo
         * exists, it takes a 106 × 44 pt slot at the top right and the name wraps within usable −
         * 126 pt.
         */
        private fun header() {
            val safeCompany = companyName.ifBlank { "Empresa de transporte" }
            val logoWidth = 106f
            val logoHeight = 44f
            val brandWidth = if (logo != null) usable - logoWidth - 20f else usable
            var headerBottom = y
            wrap(safeCompany, brandWidth, bold, 11f).forEach { line ->
                text(line, left, headerBottom, bold, 11f, navy)
                headerBottom -= 15f
            }
            if (logo != null) {
                drawLogo(left + usable - logoWidth, y + 8f, logoWidth, logoHeight)
            }
            // y moves below whichever is lower, the name lines or the logo slot. A one-line name
            // ends at y − 27, above the y − 54 of the logo slot, so the name decides only from
            // three lines on (y − 57). The slot height applies even when there is no logo.
            y = minOf(headerBottom - 12f, y - logoHeight - 10f)
            text("PARTE DE TRABAJO", left, y, bold, 24f, navy)
            y -= 23f
            // A driver's order holds only his stages, so it names him instead of the whole circuit.
            text("${if (recipientName.isBlank()) "Circuito completo" else "Tramos de $recipientName"} · $period", left, y, font, 10f, muted)
            y -= 13f
            rule(y, blue, 2f)
            y -= 19f
        }

        /**
         * Sets activeDay before ensure, so a page break caused by the title itself already names
         * this day in the new page's heading. ensure asks for 155 pt, well above the title's own
         * 35 pt, so a new day does not start at the very bottom of a page.
         */
        private fun dayTitle(index: Int, date: String) {
            activeDay = "Jornada $index · ${displayDate(date)}"
            ensure(155f)
            // The weekday is written in Spanish; a date that does not parse leaves it out and
            // prints the date as stored.
            val weekday = runCatching {
                LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEEE", Locale("es", "ES")))
            }.getOrDefault("")
            val label = "JORNADA $index · ${listOf(weekday, displayDate(date)).filter { it.isNotBlank() }.joinToString(" ")}"
            val lines = wrap(label, usable - 22f, bold, 11f)
            // One line gives a 35 pt shaded band, and each extra wrapped line adds 15 pt.
            val height = 20f + lines.size * 15f
            rectangle(left, y - height, usable, height, soft)
            var textY = y - 21f
            lines.forEach {
                text(it, left + 11f, textY, bold, 11f, navy)
                textY -= 15f
            }
            y -= height + 12f
        }

        /**
         * Normalises line breaks, then drops lines that are only "Trayecto:" (any case, spaces
         * allowed before the colon) and lines that start with "Itinerario de la jornada:" (exact
         * case after trimming). The other lines keep their order and the result is trimmed as a
         * whole.
         */
        private fun instructions(notes: String): String {
            return notes
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .split('\n')
                .filterNot { line ->
                    val normalizedLine = line.trim()
                    normalizedLine.matches(Regex("^Trayecto\\s*:$", RegexOption.IGNORE_CASE)) ||
                        normalizedLine.startsWith("Itinerario de la jornada:")
                }
                .joinToString("\n")
                .trim()
        }

        /**
         * Draws two equal boxes side by side with a 12 pt gap. Both take the height of the taller
         * text so their borders line up.
         */
        private fun columns(
            leftLabel: String,
            leftValue: String,
            rightLabel: String,
            rightValue: String
        ) {
            val gap = 12f
            val boxWidth = (usable - gap) / 2f
            val leftLines = wrap(leftValue, boxWidth - 24f, font, 9.5f)
            val rightLines = wrap(rightValue, boxWidth - 24f, font, 9.5f)
            val height = 33f + maxOf(leftLines.size, rightLines.size) * 13f
            // The limit is passed at 27 wrapped lines on one side (33 + 27 × 13 = 384, while 26
            // lines give 371). A pair of boxes cannot split across pages, so such values are
            // printed as two full-width fields, which can.
            if (height > 380f) {
                field(leftLabel, leftValue)
                field(rightLabel, rightValue)
                return
            }
            // The extra 10 pt is the gap left under the boxes, so it must also fit above bottom.
            ensure(height + 10f)
            columnBox(height, boxWidth, left, leftLabel, leftLines)
            columnBox(height, boxWidth, left + boxWidth + gap, rightLabel, rightLines)
            y -= height + 10f
        }

        /**
         * Draws a full-width labelled box whose wrapped text may run across pages. Each pass draws
         * as many lines as fit above bottom. When lines remain, it starts a new page and repeats
         * the label followed by " · continuación".
         */
        private fun field(label: String, value: String) {
            val lines = wrap(value.ifBlank { "-" }, usable - 24f, font, 10f)
            var offset = 0
            while (offset < lines.size) {
                // ensure(71) leaves at least 135 pt above the page bottom (64 + 71), so capacity
                // below is at least (135 − 64 − 39) / 14, about 2 lines; coerceAtLeast(1) still
                // keeps the loop moving.
                ensure(71f)
                val capacity = ((y - bottom - 39f) / 14f).toInt().coerceAtLeast(1)
                val visibleLines = minOf(capacity, lines.size - offset)
                // A 31 pt frame for the label plus 14 pt for each line, so three lines make a 73
                // pt box.
                val height = 31f + visibleLines * 14f
                strokeRectangle(left, y - height, usable, height)
                text(label + if (offset > 0) " · continuación" else "", left + 12f, y - 15f, bold, 8f, muted)
                var textY = y - 33f
                lines.subList(offset, offset + visibleLines).forEach { line ->
                    text(line, left + 12f, textY, font, 10f, navy)
                    textY -= 14f
                }
                y -= height + 10f
                offset += visibleLines
                // The page changes only while lines remain, so the block after the last piece
                // carries on from y on the same page.
                if (offset < lines.size) nextPage()
            }
        }

        /**
         * Draws at the current y without moving it; columns lowers y once both boxes are drawn.
         */
        private fun columnBox(height: Float, width: Float, x: Float, label: String, value: List<String>) {
            strokeRectangle(x, y - height, width, height)
            text(label, x + 12f, y - 15f, bold, 8f, muted)
            var textY = y - 33f
            value.forEach { line ->
                text(line, x + 12f, textY, font, 9.5f, navy)
                textY -= 13f
            }
        }

        /**
         * Moves to a new page only when a block of this height would cross bottom; otherwise y is
         * left unchanged.
         */
        private fun ensure(height: Float) {
            if (y - height < bottom) nextPage()
        }

        /**
         * Closes the current stream before opening one on a new page, then draws the continuation
         * heading: company name, circuit name, the active day, and a smaller logo at the top
         * right. Wrapping within usable − 102 pt keeps the text clear of that logo.
         */
        private fun nextPage() {
            out.close()
            val next = PDPage(PDRectangle.A4)
            doc.addPage(next)
            out = PDPageContentStream(doc, next)
            y = pageHeight - 42f
            val continuationWidth = if (logo != null) usable - 102f else usable
            wrap(companyName.ifBlank { "Empresa de transporte" }, continuationWidth, bold, 9f).forEach { line ->
                text(line, left, y, bold, 9f, navy)
                y -= 12f
            }
            wrap("Parte de trabajo · $circuitName · continuación", continuationWidth, font, 9f).forEach { line ->
                text(line, left, y, font, 9f, muted)
                y -= 12f
            }
            if (activeDay.isNotBlank()) {
                text(activeDay, left, y, bold, 9f, navy)
                y -= 13f
            }
            if (logo != null) drawLogo(left + usable - 82f, pageHeight - 35f, 82f, 31f)
            // The logo starts 35 pt below the top and can be 31 pt tall, so it reaches pageHeight
            // − 66. Taking the lower of y and pageHeight − 78 keeps the rule below it even when
            // the heading is short.
            y = minOf(y, pageHeight - 78f)
            rule(y, border, 0.7f)
            y -= 19f
        }

        /**
         * close() ends the main stream and marks the writer closed, so the later close from use()
         * does nothing. Each page is then reopened in APPEND mode, with compression and a reset
         * graphics state, to add the rule, a one-line label and "Página n de N".
         */
        private fun footers() {
            close()
            val pages = doc.numberOfPages
            for (index in 0 until pages) {
                PDPageContentStream(doc, doc.getPage(index), PDPageContentStream.AppendMode.APPEND, true, true).use { pageOut ->
                    pageOut.setStrokingColor(border)
                    pageOut.setLineWidth(0.7f)
                    pageOut.moveTo(left, 47f)
                    pageOut.lineTo(left + usable, 47f)
                    pageOut.stroke()
                    val label = "Circuito · $period · $reference"
                    // Only the first wrapped line is kept, within usable − 90 pt, so the label
                    // cannot run into the page number on the right.
                    val displayedLabel = wrap(label, usable - 90f, font, 7.5f).first()
                    pageOut.beginText()
                    pageOut.setFont(font, 7.5f)
                    pageOut.setNonStrokingColor(muted)
                    pageOut.newLineAtOffset(left, 31f)
                    pageOut.showText(safe(displayedLabel))
                    pageOut.endText()
                    val page = "Página ${index + 1} de $pages"
                    val pageWidth = textWidth(page, font, 7.5f)
                    pageOut.beginText()
                    pageOut.setFont(font, 7.5f)
                    pageOut.setNonStrokingColor(muted)
                    // The page number is right-aligned by moving its start left by its own
                    // measured width.
                    pageOut.newLineAtOffset(left + usable - pageWidth, 31f)
                    pageOut.showText(safe(page))
                    pageOut.endText()
                }
            }
        }

        /**
         * Scales the image to fit inside width × height while keeping its proportions, with its
         * top edge at topY. A 400 × 100 image in 106 × 44 uses min(0.265, 0.44) = 0.265 and is
         * drawn at 106 × 26.5.
         */
        private fun drawLogo(x: Float, topY: Float, width: Float, height: Float) {
            val image = logo ?: return
            val scale = minOf(width / image.width.toFloat(), height / image.height.toFloat())
            out.drawImage(image, x, topY - image.height * scale, image.width * scale, image.height * scale)
        }

        /**
         * Every drawn string goes through safe(), so characters the font cannot show are replaced
         * instead of making showText throw.
         */
        private fun text(value: String, x: Float, atY: Float, typeface: PDFont, size: Float, color: Color) {
            out.beginText()
            out.setFont(typeface, size)
            out.setNonStrokingColor(color)
            out.newLineAtOffset(x, atY)
            out.showText(safe(value))
            out.endText()
        }

        /**
         * Wraps each paragraph greedily: words are added while the line fits, and a word too wide
         * on its own is broken character by character. A blank paragraph becomes an empty line,
         * and the result always has at least one line, so callers can size boxes from lines.size.
         */
        private fun wrap(value: String, maxWidth: Float, typeface: PDFont, size: Float): List<String> {
            val lines = mutableListOf<String>()
            safe(value).split('\n').forEach { paragraph ->
                var current = ""
                paragraph.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.forEach { word ->
                    val candidate = if (current.isEmpty()) word else "$current $word"
                    if (textWidth(candidate, typeface, size) <= maxWidth) {
                        current = candidate
                    } else {
                        if (current.isNotEmpty()) {
                            lines += current
                            current = ""
                        }
                        // With a 50 pt limit, a 120 pt word gives two full 50 pt lines. The last
                        // 20 pt piece stays in current, where the next words can join it.
                        word.forEach { character ->
                            if (current.isNotEmpty() && textWidth(current + character, typeface, size) > maxWidth) {
                                lines += current
                                current = ""
                            }
                            current += character
                        }
                    }
                }
                lines += current
            }
            return lines.ifEmpty { listOf("") }
        }

        /**
         * getStringWidth returns thousandths of the font size, so 600 units at 10 pt measure 6 pt.
         */
        private fun textWidth(value: String, typeface: PDFont, size: Float): Float =
            typeface.getStringWidth(safe(value)) / 1000f * size

        /**
         * Prepares text for the Helvetica fonts. Line breaks are normalised, and NFC composes a
         * letter followed by a combining accent into one character. A fixed set of code points
         * maps to a space, newline, hyphen, straight quotes or " -> ". Any other character is
         * checked once and cached: control characters become spaces, and characters the font
         * cannot encode become "?".
         */
        private fun safe(value: String): String {
            val result = StringBuilder()
            Normalizer.normalize(value.replace("\r\n", "\n").replace('\r', '\n'), Normalizer.Form.NFC)
                .codePoints()
                .forEach { codePoint ->
                    result.append(
                        when (codePoint) {
                            9, 160, 8239 -> " "
                            // Handled before the control-character check, so newlines survive for
                            // wrap to split on.
                            10 -> "\n"
                            8211, 8212, 8209 -> "-"
                            8216, 8217 -> "'"
                            8220, 8221 -> "\""
                            8594 -> " -> "
                            else -> encodedCharacters.getOrPut(codePoint) {
                                val character = String(Character.toChars(codePoint))
                                if (Character.isISOControl(codePoint)) {
                                    " "
                                } else {
                                    runCatching {
                                        // Only the regular font is tried, and its answer is reused
                                        // for bold text as well.
                                        font.encode(character)
                                        character
                                    }.getOrDefault("?")
                                }
                            }
                        }
                    )
                }
            return result.toString()
        }

        /**
         * Fills a rectangle whose lower-left corner is at atY.
         */
        private fun rectangle(x: Float, atY: Float, width: Float, height: Float, color: Color) {
            out.setNonStrokingColor(color)
            out.addRect(x, atY, width, height)
            out.fill()
        }

        /**
         * Outlines a rectangle with the shared border colour and a 0.7 pt line.
         */
        private fun strokeRectangle(x: Float, atY: Float, width: Float, height: Float) {
            out.setStrokingColor(border)
            out.setLineWidth(0.7f)
            out.addRect(x, atY, width, height)
            out.stroke()
        }

        /**
         * Draws a horizontal line across the full usable width.
         */
        private fun rule(atY: Float, color: Color, thickness: Float) {
            out.setStrokingColor(color)
            out.setLineWidth(thickness)
            out.moveTo(left, atY)
            out.lineTo(left + usable, atY)
            out.stroke()
        }
    }

    /**
     * Draws an invoice from top to bottom: header with the optional QR mark, the two parties, a
     * correction notice, the concept table, the payment and totals block, and the free-text
     * blocks. The page handling matches the work order writer: one stream, a y cursor, and ensure
     * or nextPage with continuation headings, ending with a footer pass over all pages. Long
     * parties, concepts and text blocks split across pages with " · continuación" labels.
     */
    private class InvoicePdfWriter(
        private val doc: PDDocument,
        private val invoice: PassengerInvoice,
        logoBytes: ByteArray?,
        private val isPreproductionTest: Boolean
    ) : AutoCloseable {
        private val left = 44f
        private val pageWidth = PDRectangle.A4.width
        private val pageHeight = PDRectangle.A4.height
        private val usable = pageWidth - left * 2f
        /**
         * A 74 pt bottom margin keeps content above the footer, which is drawn between 32 and 59
         * pt.
         */
        private val bottom = 74f
        /**
         * Unlike the work order writer, an empty logo, a logo over 8 MiB or one that cannot be
         * read throws, so the invoice is not drawn at all.
         */
        private val logo = logoBytes?.let {
            require(it.isNotEmpty() && it.size <= 8 * 1024 * 1024) { "El logotipo no tiene un tamaño válido." }
            PDImageXObject.createFromByteArray(doc, it, "company-logo")
        }
        private val ink = Color(24, 43, 62)
        private val accent = Color(24, 91, 131)
        private val light = Color(245, 248, 251)
        private var out: PDPageContentStream
        private var y = pageHeight - 42f
        private var closed = false
        /**
         * Set by settlement when the payment terms fit in its compact column; write then skips the
         * separate terms block so the terms print only once.
         */
        private var compactTermsRendered = false
        private val encodedCharacters = mutableMapOf<Int, String>()

        init {
            val first = PDPage(PDRectangle.A4)
            doc.addPage(first)
            out = PDPageContentStream(doc, first)
        }

        override fun close() {
            if (!closed) {
                out.close()
                closed = true
            }
        }

        /**
         * The order matters because each block starts at the y left by the one before it.
         * settlement must run before the terms check, and footers must run last so the page count
         * is final.
         */
        fun write() {
            if (isPreproductionTest) {
                text("PRUEBA - SIN VALIDEZ TRIBUTARIA", left, y, bold, 11f, Color(153, 45, 22))
                y -= 24f
            }
            // header accepts a null mark and then uses a layout without the QR.
            val verifactuQr = if (isPreproductionTest) {
                VerifactuQr.preproductionMark(invoice)
            } else {
                VerifactuQr.productionMark(invoice)
            }
            header(verifactuQr)
            parties()
            if (invoice.correctionOfInvoiceId > 0L) {
                textBlock(
                    "FACTURA RECTIFICATIVA",
                    "Rectifica la factura ${invoice.originalInvoiceNumber} de ${displayDate(invoice.originalIssueDate)}.\n" +
                        "Modalidad: por diferencias. Los importes de este documento son el ajuste sobre la factura original.\n" +
                        "Motivo: ${invoice.correctionReason}\n" +
                        "Periodo fiscal rectificado: ${displayDate(invoice.correctionPeriodFrom)} - ${displayDate(invoice.correctionPeriodTo)}"
                )
            }
            concept()
            settlement()
            if (invoice.paymentTerms.isNotBlank() && !compactTermsRendered) {
                textBlock("CONDICIONES DE PAGO", invoice.paymentTerms)
            }
            if (invoice.notes.isNotBlank()) textBlock("OBSERVACIONES", invoice.notes)
            footers()
        }

        private fun header(qr: VerifactuQr.Mark?) {
            rule(pageHeight - 22f, accent, 3f)
            val top = y
            val qrWidth = 112f
            val gutter = 11f
            val rightPanelWidth = qrWidth + gutter
            var headerBottom = top
            if (qr != null) {
                val qrRight = left + usable
                val qrLeft = qrRight - rightPanelWidth
                val qrTop = top - 4f
                // The value VerifactuQr.draw returns is used as the QR's lower edge when placing
                // the content below it.
                val qrBottom = VerifactuQr.draw(out, qr, qrLeft, qrTop)
                if (logo != null) {
                    drawLogo(left, top + 2f, 210f, 52f)
                    headerBottom = top - 65f
                } else {
                    wrap(invoice.issuerName.replace("\\s+".toRegex(), " "), 236f, bold, 15f).forEach { line ->
                        text(line, left, headerBottom - 14f, bold, 15f, ink)
                        headerBottom -= 19f
                    }
                    headerBottom -= 12f
                }
                text(
                    if (invoice.correctionOfInvoiceId > 0L) "RECTIFICATIVA" else "FACTURA",
                    left,
                    headerBottom - 22f,
                    bold,
                    23f,
                    ink
                )
                headerBottom -= 44f
                wrap(invoice.invoiceNumber, 236f, bold, 11.5f).forEach { line ->
                    text(line, left, headerBottom, bold, 11.5f, accent)
                    headerBottom -= 15f
                }
                // y moves below whichever is lower, the title and number text or the QR.
                y = minOf(headerBottom, qrBottom) - 4f
            } else {
                if (logo != null) {
                    drawLogo(left, top + 2f, 190f, 62f)
                    headerBottom = top - 64f
                } else {
                    wrap(invoice.issuerName.replace("\\s+".toRegex(), " "), 258f, bold, 17f).forEach { line ->
                        text(line, left, headerBottom - 14f, bold, 17f, ink)
                        headerBottom -= 21f
                    }
                }
                // Without a QR, the title is right-aligned on the same band as the logo or name.
                // RECTIFICATIVA uses 22 pt instead of 28 pt, matching its longer word.
                rightText(
                    if (invoice.correctionOfInvoiceId > 0L) "RECTIFICATIVA" else "FACTURA",
                    left + usable,
                    top - 20f,
                    bold,
                    if (invoice.correctionOfInvoiceId > 0L) 22f else 28f,
                    ink
                )
                var metaBottom = top - 44f
                wrap(invoice.invoiceNumber, 218f, bold, 11.5f).forEach { line ->
                    rightText(line, left + usable, metaBottom, bold, 11.5f, accent)
                    metaBottom -= 15f
                }
                // The right-hand number lines can run lower than the logo or name, so y goes below
                // the lower of the two.
                y = minOf(headerBottom, metaBottom) - 12f
            }

            val metaHeight = 45f
            rect(left, y - metaHeight, usable, metaHeight, light)
            val paid = invoice.status == PassengerInvoiceStatus.PAID
            // A blank or missing due date shows "No indicado"; a value that does not parse as ISO
            // shows as stored.
            val dueValue = (if (invoice.dueDate.isBlank()) "" else displayDate(invoice.dueDate)).ifBlank { "No indicado" }
            val items = buildList {
                add("FECHA DE EMISIÓN" to displayDate(invoice.issueDate))
                if (invoice.fiscalOperationDate.isNotBlank()) {
                    // The operation date is parsed as ISO before display; unlike displayDate, a
                    // value that does not parse throws here.
                    add("FECHA DE OPERACIÓN" to displayDate(LocalDate.parse(invoice.fiscalOperationDate).toString()))
                }
                add("VENCIMIENTO" to dueValue)
                add("ESTADO" to if (paid) "Cobrada" else "Emitida")
            }
            // The band splits evenly into 3 or 4 cells; with 4, each cell is about 127 pt wide.
            val columnWidth = usable / items.size
            items.forEachIndexed { index, (label, value) ->
                val x = left + index * columnWidth + 13f
                text(label, x, y - 13f, bold, 7.4f, muted)
                // The state value turns green only for a paid invoice.
                text(value, x, y - 31f, bold, 10f, if (label == "ESTADO" && paid) Color(26, 113, 77) else ink)
            }
            y -= metaHeight + 14f
        }

        /**
         * Draws the issuer and customer columns side by side, advancing both lists at the same
         * time. Each pass shows as many rows of each list as fit, sizes both boxes to the taller
         * side, and turns the page while either list has rows left.
         */
        private fun parties() {
            val gap = 22f
            val columnWidth = (usable - gap) / 2f
            val issuerLines = partiesDetails(
                columnWidth,
                invoice.issuerName,
                invoice.issuerTaxId,
                invoice.issuerAddress,
                invoice.issuerEmail,
                invoice.issuerPhone
            )
            val customerLines = partiesDetails(
                columnWidth,
                invoice.customerName,
                invoice.customerTaxId,
                invoice.customerAddress,
                invoice.customerEmail,
                invoice.customerPhone
            )
            var issuerOffset = 0
            var customerOffset = 0
            var continuation = false
            while (issuerOffset < issuerLines.size || customerOffset < customerLines.size) {
                ensure(96f)
                // After ensure(96), at least 48 pt are available. No row is taller than 14 pt, so
                // each pass takes at least 3 rows from every list that still has some, and the
                // loop always ends.
                val availableHeight = y - bottom - 48f
                val issuerCount = partiesCount(availableHeight, issuerLines, issuerOffset)
                val customerCount = partiesCount(availableHeight, customerLines, customerOffset)
                val visibleIssuerLines = issuerLines.subList(issuerOffset, issuerOffset + issuerCount)
                val visibleCustomerLines = customerLines.subList(customerOffset, customerOffset + customerCount)
                val issuerLinesHeight = visibleIssuerLines.sumOf { it.height.toDouble() }.toFloat()
                val customerLinesHeight = visibleCustomerLines.sumOf { it.height.toDouble() }.toFloat()
                // The 36 pt covers the label and the padding; the two boxes share this height so
                // their tops and bottoms line up.
                val height = maxOf(issuerLinesHeight, customerLinesHeight) + 36f
                partiesColumn(height, columnWidth, continuation, left, "EMISOR", visibleIssuerLines, false)
                partiesColumn(height, columnWidth, continuation, left + columnWidth + gap, "FACTURAR A", visibleCustomerLines, true)
                y -= height + 12f
                issuerOffset += issuerCount
                customerOffset += customerCount
                if (issuerOffset < issuerLines.size || customerOffset < customerLines.size) {
                    nextPage()
                    continuation = true
                }
            }
        }

        /**
         * Used when the invoice has no line items. It prints one concept row with quantity 1 and
         * the base amount, plus an optional service period. A long concept continues across pages
         * under a repeated header.
         */
        private fun concept() {
            if (invoice.invoiceLines.isNotEmpty()) {
                detailedConcept()
                return
            }
            val descriptionWidth = usable - 164f
            val rows = mutableListOf<RowLine>()
            wrap(invoice.concept, descriptionWidth, font, 10f).forEach {
                rows.add(RowLine(it, font, 10f, ink, 14f))
            }
            val serviceFrom = invoice.serviceFrom
            val serviceTo = invoice.serviceTo
            // Two different dates give a range, a from date alone gives one date, and a to date
            // alone gives "Servicio hasta". When both dates are equal, the from branch prints a
            // single date.
            val servicePeriod = when {
                serviceFrom.isNotBlank() && serviceTo.isNotBlank() && serviceFrom != serviceTo ->
                    "Servicio: ${displayDate(serviceFrom)} - ${displayDate(serviceTo)}"
                serviceFrom.isNotBlank() -> "Servicio: ${displayDate(serviceFrom)}"
                serviceTo.isNotBlank() -> "Servicio hasta: ${displayDate(serviceTo)}"
                else -> ""
            }
            if (servicePeriod.isNotBlank()) {
                // An empty row that only adds 7 pt of space before the period line.
                rows.add(RowLine("", font, 3f, muted, 7f))
                wrap(servicePeriod, descriptionWidth, font, 8.5f).forEach {
                    rows.add(RowLine(it, font, 8.5f, muted, 12f))
                }
            }
            var offset = 0
            while (offset < rows.size) {
                // After ensure(106) and the 27 pt header, availableHeight is at least 106 − 27 −
                // 34 = 45 pt. Every row is 14 pt at most, so each pass shows at least three rows.
                ensure(106f)
                rect(left, y - 27f, usable, 27f, ink)
                text(
                    if (offset == 0) "CONCEPTO" else "CONCEPTO · continuación",
                    left + 12f,
                    y - 17f,
                    bold,
                    8f,
                    Color.WHITE
                )
                rightText("UD.", left + usable - 128f, y - 17f, bold, 8f, Color.WHITE)
                rightText("IMPORTE", left + usable - 12f, y - 17f, bold, 8f, Color.WHITE)
                y -= 27f

                val availableHeight = y - bottom - 34f
                var visibleCount = 0
                var visibleHeight = 0f
                while (
                    offset + visibleCount < rows.size &&
                    visibleHeight + rows[offset + visibleCount].height <= availableHeight
                ) {
                    visibleHeight += rows[offset + visibleCount].height
                    visibleCount++
                }
                // The row box is at least 53 pt tall even for a one-line concept.
                val rowHeight = maxOf(53f, visibleHeight + 26f)
                strokeRect(left, y - rowHeight, usable, rowHeight)
                var textY = y - 20f
                rows.subList(offset, offset + visibleCount).forEach { row ->
                    if (row.value.isNotEmpty()) text(row.value, left + 12f, textY, row.typeface, row.size, row.color)
                    textY -= row.height
                }
                // Quantity and amount appear only next to the first part of the concept, not on
                // continuation pages.
                if (offset == 0) {
                    rightText("1", left + usable - 128f, y - 20f, font, 9.5f, ink)
                    fittedRight(money(invoice.baseAmount), left + usable - 12f, y - 20f, 106f, bold, 10f, ink)
                }
                y -= rowHeight + 22f
                offset += visibleCount
                if (offset < rows.size) nextPage()
            }
        }

        /**
         * Draws one table row per exported line: description on the left and five right-aligned
         * number columns. A description that does not fit continues on the next page, where the
         * table header is repeated. The service period goes under the table.
         */
        private fun detailedConcept() {
            val lines = invoiceExportLines(invoice)
            // Right edges of the concept, quantity, price, discount, tax and base columns.
            val ends = listOf(
                left + 204f,
                left + 249f,
                left + 331f,
                left + 375f,
                left + 418f,
                left + usable
            )
            var repeatHeader = true
            lines.forEach { line ->
                val descriptionLines = wrap(line.description, 184f, font, 9f)
                var descriptionOffset = 0
                while (descriptionOffset < descriptionLines.size) {
                    // Less than 68 pt above bottom starts a new page and asks for the header again
                    // before the next row.
                    if (y - bottom < 68f) {
                        nextPage()
                        repeatHeader = true
                    }
                    if (repeatHeader) {
                        detailedConceptTableHeader(ends)
                        repeatHeader = false
                    }
                    // At least one description line is always drawn, even when the space left
                    // would hold none.
                    val visibleCount = minOf(
                        descriptionLines.size - descriptionOffset,
                        ((y - bottom - 24f) / 13f).toInt().coerceAtLeast(1)
                    )
                    val rowHeight = maxOf(35f, visibleCount * 13f + 18f)
                    strokeRect(left, y - rowHeight, usable, rowHeight)
                    var textY = y - 18f
                    descriptionLines.subList(descriptionOffset, descriptionOffset + visibleCount).forEach { value ->
                        text(value, left + 10f, textY, font, 9f, ink)
                        textY -= 13f
                    }
                    if (descriptionOffset == 0) {
                        // stripTrailingZeros and toPlainString drop useless zeros without exponent
                        // notation, and the dot becomes a comma: 2.50 prints as 2,5 and 100 stays
                        // 100.
                        listOf(
                            BigDecimal(line.quantity).stripTrailingZeros().toPlainString().replace('.', ','),
                            "${BigDecimal(line.unitPrice).stripTrailingZeros().toPlainString().replace('.', ',')} EUR",
                            BigDecimal(line.discountPercent).stripTrailingZeros().toPlainString().replace('.', ','),
                            BigDecimal(line.taxRate).stripTrailingZeros().toPlainString().replace('.', ','),
                            money(line.baseAmount.toDouble())
                        ).forEachIndexed { columnIndex, value ->
                            fittedRight(
                                value,
                                ends[columnIndex + 1] - 8f,
                                y - 18f,
                                ends[columnIndex + 1] - ends[columnIndex] - 14f,
                                if (columnIndex == 4) bold else font,
                                8.2f,
                                ink
                            )
                        }
                    }
                    y -= rowHeight
                    descriptionOffset += visibleCount
                    if (descriptionOffset < descriptionLines.size) {
                        nextPage()
                        repeatHeader = true
                    }
                }
            }
            y -= 12f
            if (invoice.serviceFrom.isNotBlank() || invoice.serviceTo.isNotBlank()) {
                // Equal from and to dates print once; otherwise they are joined with " - ".
                val label = listOf(invoice.serviceFrom, invoice.serviceTo)
                    .filter(String::isNotBlank)
                    .distinct()
                    .joinToString(" - ", transform = ::displayDate)
                wrap("Servicio: $label", usable, font, 8.5f).forEach { line ->
                    ensure(22f)
                    text(line, left, y - 10f, font, 8.5f, muted)
                    y -= 12f
                }
                y -= 10f
            }
        }

        /**
         * Draws payment details in the left column and a 226 × 98 pt totals box on the right. The
         * payment terms join the left column only when the whole column still fits the 98 pt box
         * height.
         */
        private fun settlement() {
            val totalsWidth = 226f
            val gap = 26f
            val paymentWidth = usable - totalsWidth - gap
            val payment = mutableListOf<RowLine>()
            // Blank values are skipped; a 10 pt spacer row separates each field from the one
            // before it.
            fun paymentField(label: String, value: String) {
                if (value.isBlank()) return
                if (payment.isNotEmpty()) payment.add(RowLine("", font, 3f, muted, 10f))
                payment.add(RowLine(label, bold, 7.5f, muted, 15f))
                wrap(value.replace("\\s+".toRegex(), " "), paymentWidth, font, 9.3f).forEach {
                    payment.add(RowLine(it, font, 9.3f, ink, 13f))
                }
            }
            paymentField("FORMA DE PAGO", invoice.paymentMethod)
            paymentField("IBAN", invoice.iban)
            if (invoice.paymentTerms.isNotBlank()) {
                val termLines = wrap(invoice.paymentTerms, paymentWidth, font, 9.3f)
                val compactMetaHeight = payment.sumOf { it.height.toDouble() }.toFloat() +
                    if (payment.isEmpty()) 0f else 10f
                val compactHeight = compactMetaHeight + 15f + termLines.size * 13f + 15f
                // With no other payment rows, five term lines give 0 + 15 + 65 + 15 = 95 pt and
                // stay here. Six lines give 108 pt and are printed later as their own block.
                if (compactHeight <= 98f) {
                    if (payment.isNotEmpty()) payment.add(RowLine("", font, 3f, muted, 10f))
                    payment.add(RowLine("CONDICIONES DE PAGO", bold, 7.5f, muted, 15f))
                    termLines.forEach { payment.add(RowLine(it, font, 9.3f, ink, 13f)) }
                    compactTermsRendered = true
                }
            }
            val paymentHeight = payment.sumOf { it.height.toDouble() }.toFloat() + 15f
            // The block is as tall as the taller of the payment column and the fixed totals box.
            val settlementHeight = maxOf(98f, paymentHeight)
            ensure(settlementHeight + 20f)

            var paymentY = y - 14f
            payment.forEach { row ->
                if (row.value.isNotEmpty()) text(row.value, left, paymentY, row.typeface, row.size, row.color)
                paymentY -= row.height
            }
            val rowsX = left + usable - totalsWidth
            // The light box is drawn first and the 39 pt accent band with TOTAL is painted over
            // its lower part.
            rect(rowsX, y - 98f, totalsWidth, 98f, light)
            text("Base imponible", rowsX + 13f, y - 20f, font, 9.3f, ink)
            fittedRight(money(invoice.baseAmount), rowsX + totalsWidth - 13f, y - 20f, 112f, font, 9.8f, ink)
            // The rate always shows two decimals with a comma, so 21.0 reads "21,00 %".
            text("IVA / impuesto (${"%.2f".format(Locale("es", "ES"), invoice.taxRate)} %)", rowsX + 13f, y - 43f, font, 8.7f, ink)
            fittedRight(money(invoice.taxAmount), rowsX + totalsWidth - 13f, y - 43f, 90f, font, 9.8f, ink)
            rect(rowsX, y - 98f, totalsWidth, 39f, accent)
            text("TOTAL", rowsX + 13f, y - 82f, bold, 9f, Color.WHITE)
            fittedRight(money(invoice.totalAmount), rowsX + totalsWidth - 13f, y - 84f, totalsWidth - 77f, bold, 17f, Color.WHITE)
            y -= settlementHeight + 16f
        }

        /**
         * A labelled shaded block whose lines may continue across pages. After ensure(66) and the
         * 14 pt label, (66 − 14 − 28) / 12.5 still allows at least one line, and coerceAtLeast(1)
         * keeps the loop moving.
         */
        private fun textBlock(label: String, value: String) {
            val lines = wrap(value, usable - 26f, font, 9f)
            var offset = 0
            while (offset < lines.size) {
                ensure(66f)
                text(label + if (offset > 0) " · continuación" else "", left, y - 3f, bold, 7.8f, accent)
                y -= 14f
                val visibleCount = minOf(((y - bottom - 28f) / 12.5f).toInt().coerceAtLeast(1), lines.size - offset)
                val height = 22f + visibleCount * 12.5f
                rect(left, y - height, usable, height, light)
                var lineY = y - 17f
                lines.subList(offset, offset + visibleCount).forEach {
                    text(it, left + 13f, lineY, font, 9f, ink)
                    lineY -= 12.5f
                }
                y -= height + 19f
                offset += visibleCount
                if (offset < lines.size) nextPage()
            }
        }

        /**
         * close() ends the main stream first. Each page's append stream is then assigned to out,
         * so text, rule and fittedRight draw on it, and the closed flag keeps the final close from
         * use() from closing it again.
         */
        private fun footers() {
            close()
            val total = doc.numberOfPages
            for (index in 0 until total) {
                PDPageContentStream(doc, doc.getPage(index), PDPageContentStream.AppendMode.APPEND, true, true).use { stream ->
                    out = stream
                    if (isPreproductionTest) {
                        text(
                            "PRUEBA - SIN VALIDEZ TRIBUTARIA - NO PRESENTAR EN PRODUCCIÓN",
                            left,
                            59f,
                            bold,
                            8f,
                            Color(153, 45, 22)
                        )
                    }
                    rule(48f, border, 0.7f)
                    val numberWidth = usable - 100f
                    // With alignLeft the number starts at the left margin, shrinking to usable −
                    // 100 pt if needed, so it stays clear of the page number.
                    fittedRight(
                        "Factura ${invoice.invoiceNumber}",
                        left + usable - 100f,
                        32f,
                        numberWidth,
                        font,
                        8f,
                        muted,
                        alignLeft = true
                    )
                    val label = "Página ${index + 1} de $total"
                    rightText(label, left + usable, 32f, font, 8f, muted)
                }
            }
        }

        /**
         * Starts a new page only when a block of this height would cross bottom.
         */
        private fun ensure(height: Float) {
            if (y - height < bottom) nextPage()
        }

        /**
         * Opens a new page with a continuation heading: the invoice number in accent colour and a
         * 78 × 27 pt logo at the top right, then a rule.
         */
        private fun nextPage() {
            out.close()
            val next = PDPage(PDRectangle.A4)
            doc.addPage(next)
            out = PDPageContentStream(doc, next)
            y = pageHeight - 42f
            val top = y
            val logoWidth = 78f
            val labelWidth = usable - 96f
            wrap("FACTURA ${invoice.invoiceNumber} · continuación", labelWidth, bold, 9.5f).forEach {
                text(it, left, y, bold, 9.5f, accent)
                y -= 13f
            }
            if (logo != null) drawLogo(left + usable - logoWidth, top + 6f, logoWidth, 27f)
            // y goes below both the heading lines and the logo's 27 pt height, then 6 pt more
            // before the rule.
            y = minOf(y, top - 27f) - 6f
            rule(y, border, 0.7f)
            y -= 20f
        }

        /**
         * Fits the image inside the given box while keeping its proportions, with its top edge at
         * topY. A 400 × 100 logo in 210 × 52 pt uses min(0.525, 0.52) = 0.52 and is drawn at 208 ×
         * 52 pt.
         */
        private fun drawLogo(x: Float, topY: Float, maxWidth: Float, maxHeight: Float) {
            val image = logo ?: return
            val scale = minOf(maxWidth / image.width.toFloat(), maxHeight / image.height.toFloat())
            val width = image.width * scale
            val height = image.height * scale
            out.drawImage(image, x, topY - height, width, height)
        }

        private fun text(value: String, x: Float, atY: Float, typeface: PDFont, size: Float, color: Color) {
            out.beginText()
            out.setFont(typeface, size)
            out.setNonStrokingColor(color)
            out.newLineAtOffset(x, atY)
            out.showText(safe(value))
            out.endText()
        }

        /**
         * Ends the text at rightX by starting it one measured width to the left.
         */
        private fun rightText(value: String, rightX: Float, atY: Float, typeface: PDFont, size: Float, color: Color) {
            text(value, rightX - width(value, typeface, size), atY, typeface, size, color)
        }

        /**
         * Draws at preferredSize when the text fits maxWidth and shrinks the size in proportion
         * when it does not. For example, 200 pt of text at 10 pt with a 100 pt limit is drawn at 5
         * pt. alignLeft ignores rightX and starts at the left margin.
         */
        private fun fittedRight(
            value: String,
            rightX: Float,
            atY: Float,
            maxWidth: Float,
            typeface: PDFont,
            preferredSize: Float,
            color: Color,
            alignLeft: Boolean = false
        ) {
            val textWidth = width(value, typeface, preferredSize)
            val size = if (textWidth <= maxWidth) preferredSize else preferredSize * maxWidth / textWidth
            val start = if (alignLeft) left else rightX - width(value, typeface, size)
            text(value, start, atY, typeface, size, color)
        }

        /**
         * Measures the text after safe(), so the width matches what is actually drawn.
         */
        private fun width(value: String, typeface: PDFont, size: Float): Float =
            typeface.getStringWidth(safe(value)) / 1000f * size

        /**
         * The same greedy wrap as the work order writer: words are added while the line fits, a
         * word too wide on its own is broken character by character, and there is always at least
         * one line.
         */
        private fun wrap(value: String, maxWidth: Float, typeface: PDFont, size: Float): List<String> {
            val lines = mutableListOf<String>()
            safe(value).split('\n').forEach { paragraph ->
                var current = ""
                paragraph.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.forEach { word ->
                    val candidate = if (current.isEmpty()) word else "$current $word"
                    if (width(candidate, typeface, size) <= maxWidth) {
                        current = candidate
                    } else {
                        if (current.isNotEmpty()) {
                            lines += current
                            current = ""
                        }
                        word.forEach { character ->
                            if (current.isNotEmpty() && width("$current$character", typeface, size) > maxWidth) {
                                lines += current
                                current = ""
                            }
                            current += character
                        }
                    }
                }
                lines += current
            }
            return lines.ifEmpty { listOf("") }
        }

        /**
         * The same character mapping as the work order writer, cached per invoice writer in
         * encodedCharacters.
         */
        private fun safe(value: String): String {
            val result = StringBuilder()
            Normalizer.normalize(value.replace("\r\n", "\n").replace('\r', '\n'), Normalizer.Form.NFC)
                .codePoints()
                .forEach { codePoint ->
                    result.append(
                        when (codePoint) {
                            9, 160, 8239 -> " "
                            10 -> "\n"
                            8211, 8212, 8209 -> "-"
                            8216, 8217 -> "'"
                            8220, 8221 -> "\""
                            8594 -> " -> "
                            else -> encodedCharacters.getOrPut(codePoint) {
                                val character = String(Character.toChars(codePoint))
                                when {
                                    Character.isISOControl(codePoint) -> " "
                                    else -> runCatching {
                                        font.encode(character)
                                        character
                                    }.getOrDefault("?")
                                }
                            }
                        }
                    )
                }
            return result.toString()
        }

        /**
         * Fills a rectangle whose lower-left corner is at atY.
         */
        private fun rect(x: Float, atY: Float, width: Float, height: Float, color: Color) {
            out.setNonStrokingColor(color)
            out.addRect(x, atY, width, height)
            out.fill()
        }

        /**
         * Outlines a rectangle with the shared border colour and a 0.7 pt line.
         */
        private fun strokeRect(x: Float, atY: Float, width: Float, height: Float) {
            out.setStrokingColor(border)
            out.setLineWidth(0.7f)
            out.addRect(x, atY, width, height)
            out.stroke()
        }

        /**
         * Draws a horizontal line across the usable width; the header also uses it for the top
         * accent bar.
         */
        private fun rule(atY: Float, color: Color, thickness: Float) {
            out.setStrokingColor(color)
            out.setLineWidth(thickness)
            out.moveTo(left, atY)
            out.lineTo(left + usable, atY)
            out.stroke()
        }

        /**
         * One prepared text row. height is how far y moves after the row, and a row with an empty
         * value draws nothing, so it works as a spacer.
         */
        private data class RowLine(
            val value: String,
            val typeface: PDFont,
            val size: Float,
            val color: Color,
            val height: Float
        )

        /**
         * Builds the rows of one party column: name, a spacer, tax id, address, and email and
         * phone under their own spacer. The local add skips blank values and wraps the others. The
         * tax line is never skipped, because its "NIF/CIF" prefix keeps it from being blank.
         */
        private fun partiesDetails(
            width: Float,
            name: String,
            taxId: String,
            address: String,
            email: String,
            phone: String
        ): List<RowLine> = buildList {
            fun add(value: String, typeface: PDFont, size: Float, color: Color, height: Float) {
                if (value.isBlank()) return
                wrap(value, width - 24f, typeface, size).forEach { line ->
                    add(RowLine(line, typeface, size, color, height))
                }
            }
            add(name, bold, 11.2f, ink, 14f)
            add(RowLine("", font, 3f, muted, 4f))
            add("NIF/CIF $taxId", bold, 8.8f, ink, 12f)
            add(address, font, 9f, muted, 12f)
            if (email.isNotBlank() || phone.isNotBlank()) add(RowLine("", font, 3f, muted, 5f))
            add(email, font, 8.6f, muted, 11.5f)
            add(phone, font, 8.6f, muted, 11.5f)
        }

        /**
         * Counts the rows from startIndex that fit in availableHeight, stopping at the first one
         * that would overflow. It can return 0, so callers first make room for at least one row.
         */
        private fun partiesCount(
            availableHeight: Float,
            lines: List<RowLine>,
            startIndex: Int
        ): Int {
            var count = 0
            var height = 0f
            while (startIndex + count < lines.size && height + lines[startIndex + count].height <= availableHeight) {
                height += lines[startIndex + count].height
                count++
            }
            return count
        }

        /**
         * The customer column is shaded and the issuer column is not. The label gets " ·
         * continuación" on later pages.
         */
        private fun partiesColumn(
            height: Float,
            width: Float,
            continuation: Boolean,
            x: Float,
            label: String,
            lines: List<RowLine>,
            shaded: Boolean
        ) {
            if (shaded) rect(x, y - height, width, height, light)
            text(label + if (continuation) " · continuación" else "", x + 12f, y - 14f, bold, 7.8f, accent)
            var rowY = y - 33f
            lines.forEach { row ->
                if (row.value.isNotEmpty()) {
                    text(row.value, x + 12f, rowY, row.typeface, row.size, row.color)
                }
                rowY -= row.height
            }
        }

        /**
         * ensure(95) asks for room for the 27 pt header plus at least the first row, so a header
         * is not left alone at the bottom of a page.
         */
        private fun detailedConceptTableHeader(columnEnds: List<Float>) {
            ensure(95f)
            rect(left, y - 27f, usable, 27f, ink)
            text("CONCEPTO", left + 10f, y - 17f, bold, 7.4f, Color.WHITE)
            listOf("CANT.", "PRECIO / UD.", "DTO. %", "IVA %", "BASE").forEachIndexed { index, label ->
                rightText(label, columnEnds[index + 1] - 8f, y - 17f, bold, 7f, Color.WHITE)
            }
            y -= 27f
        }
    }

    /**
     * A block writer with 48 pt margins: brand header, section titles, boxes, compact rows, an
     * amounts table, notes and a footer line. New pages start with continuationLabel. Text is
     * reduced to Latin-1 by safePdf, and long words are never broken.
     */
    private class PdfWriter(
        private val doc: PDDocument,
        private val continuationLabel: String = "RENTATEC · continuación"
    ) : AutoCloseable {
        private var page = PDPage(PDRectangle.A4)
        private val left = 48f
        private val right = 48f
        private val pageWidth = PDRectangle.A4.width
        private val usable = pageWidth - left - right
        private var out: PDPageContentStream
        private var y: Float

        init {
            doc.addPage(page)
            out = PDPageContentStream(doc, page)
            // y starts 48 pt below the top of the first page.
            y = page.mediaBox.height - 48f
        }

        override fun close() {
            out.close()
        }

        /**
         * The subtitle may wrap; wrappedText leaves y below its last line before the rule is
         * drawn.
         */
        fun brandHeader(title: String, subtitle: String) {
            text("RENTATEC · VIAJEROS", left, y, bold, 10f, blue)
            y -= 24f
            text(title, left, y, bold, 27f, navy)
            y -= 20f
            wrappedText(subtitle, left, y, usable, font, 10.5f, muted, 14f)
            y -= 10f
            line(y, blue, 3f)
            y -= 22f
        }

        fun sectionTitle(title: String) {
            // ensure(38) keeps a title from sitting at a page bottom with nothing under it.
            ensure(38f)
            text(title.uppercase(Locale.ROOT), left, y, bold, 9f, muted)
            y -= 15f
        }

        fun twoColumnBox(
            leftLabel: String,
            leftLines: List<String>,
            rightLabel: String,
            rightLines: List<String>
        ) {
            val cleanLeft = leftLines.filter { it.isNotBlank() }
            val cleanRight = rightLines.filter { it.isNotBlank() }
            // The height allows 14 pt per item with a 66 pt minimum, while boxText may draw up to
            // 3 wrapped lines for each item.
            val rowHeight = maxOf(66f, 31f + maxOf(cleanLeft.size, cleanRight.size) * 14f)
            ensure(rowHeight + 10f)
            val gap = 12f
            val boxWidth = (usable - gap) / 2f
            box(left, y - rowHeight, boxWidth, rowHeight)
            box(left + boxWidth + gap, y - rowHeight, boxWidth, rowHeight)
            boxText(left + 12f, y - 14f, boxWidth - 24f, leftLabel, cleanLeft)
            boxText(left + boxWidth + gap + 12f, y - 14f, boxWidth - 24f, rightLabel, cleanRight)
            y -= rowHeight + 12f
        }

        fun fullBox(label: String, body: String) {
            // Lines are wrapped at 10.5 pt within the box's inner width, 24 pt less than usable.
            val lines = wrap(safePdf(body), usable - 24f, font, 10.5f).ifEmpty { listOf("-") }
            val height = 35f + lines.size * 14f
            ensure(height + 10f)
            box(left, y - height, usable, height)
            text(label, left + 12f, y - 15f, bold, 8.5f, muted)
            var textY = y - 34f
            lines.forEach { line ->
                text(line, left + 12f, textY, font, 10.5f, navy)
                textY -= 14f
            }
            y -= height + 12f
        }

        /**
         * A fixed 31 pt row; the detail is cut to one line with "..." instead of wrapping.
         */
        fun compactRow(title: String, detail: String) {
            val height = 31f
            ensure(height + 4f)
            fillRect(left, y - height, usable, height, soft)
            text(title, left + 10f, y - 12f, bold, 8.8f, navy)
            val shortened = ellipsize(safePdf(detail), usable - 20f, font, 8.5f)
            text(shortened, left + 10f, y - 24f, font, 8.5f, muted)
            y -= height + 4f
        }

        fun amountTable(base: Double, rate: Double, tax: Double, total: Double) {
            // ensure(150) keeps the title, both lines and the total on the same page.
            ensure(150f)
            sectionTitle("Importes")
            amountLine("Base imponible", money(base), false)
            amountLine("IVA / impuesto (${formatPercent(rate)})", money(tax), false)
            y -= 5f
            line(y, border, 1f)
            y -= 25f
            text("TOTAL FACTURA", left, y, bold, 11f, navy)
            val totalText = money(total)
            // The total is right-aligned by its width at 22 pt, measured on the same cleaned text
            // that text() draws.
            val totalWidth = bold.getStringWidth(safePdf(totalText)) / 1000f * 22f
            text(totalText, left + usable - totalWidth, y - 3f, bold, 22f, blue)
            y -= 36f
        }

        private fun amountLine(label: String, amount: String, strong: Boolean) {
            val typeface = if (strong) bold else font
            text(label, left + 8f, y, typeface, 10.5f, navy)
            val safe = safePdf(amount)
            val amountWidth = typeface.getStringWidth(safe) / 1000f * 10.5f
            text(safe, left + usable - 8f - amountWidth, y, typeface, 10.5f, navy)
            y -= 20f
        }

        fun note(body: String) {
            val lines = wrap(safePdf(body), usable - 22f, font, 8.2f)
            val height = 22f + lines.size * 11f
            ensure(height + 8f)
            fillRect(left, y - height, usable, height, soft)
            var textY = y - 16f
            lines.forEach {
                text(it, left + 11f, textY, font, 8.2f, muted)
                textY -= 11f
            }
            y -= height + 10f
        }

        fun footer(body: String) {
            // Draws the footer at the current y, under whatever came last, not at a fixed place on
            // the page.
            ensure(28f)
            line(y, border, 1f)
            y -= 16f
            text(body, left, y, font, 7.8f, muted)
        }

        /**
         * The first item is bold at 11.5 pt and the rest regular at 9.5 pt. Each item is cut to 3
         * wrapped lines, all 13 pt apart.
         */
        private fun boxText(x: Float, top: Float, width: Float, label: String, lines: List<String>) {
            text(label, x, top, bold, 8.3f, muted)
            var textY = top - 19f
            lines.forEachIndexed { index, item ->
                val typeface = if (index == 0) bold else font
                val size = if (index == 0) 11.5f else 9.5f
                wrap(safePdf(item), width, typeface, size).take(3).forEach { line ->
                    text(line, x, textY, typeface, size, navy)
                    textY -= 13f
                }
            }
        }

        /**
         * Opens a new page when less than 48 pt would remain, and writes continuationLabel at its
         * top.
         */
        private fun ensure(required: Float) {
            if (y - required >= 48f) return
            out.close()
            page = PDPage(PDRectangle.A4)
            doc.addPage(page)
            out = PDPageContentStream(doc, page)
            y = page.mediaBox.height - 48f
            text(continuationLabel, left, y, bold, 9f, blue)
            y -= 22f
        }

        private fun box(x: Float, bottom: Float, width: Float, height: Float) {
            out.setStrokingColor(border)
            out.setLineWidth(0.8f)
            out.addRect(x, bottom, width, height)
            out.stroke()
        }

        private fun fillRect(x: Float, bottom: Float, width: Float, height: Float, color: Color) {
            out.setNonStrokingColor(color)
            out.addRect(x, bottom, width, height)
            out.fill()
        }

        private fun line(atY: Float, color: Color, width: Float) {
            out.setStrokingColor(color)
            out.setLineWidth(width)
            out.moveTo(left, atY)
            out.lineTo(left + usable, atY)
            out.stroke()
        }

        private fun lineSegment(x1: Float, x2: Float, atY: Float, color: Color, width: Float) {
            out.setStrokingColor(color)
            out.setLineWidth(width)
            out.moveTo(x1, atY)
            out.lineTo(x2, atY)
            out.stroke()
        }

        private fun rightText(value: String, rightX: Float, atY: Float, typeface: PDFont, size: Float, color: Color) {
            val safe = safePdf(value)
            val textWidth = typeface.getStringWidth(safe) / 1000f * size
            text(safe, rightX - textWidth, atY, typeface, size, color)
        }

        private fun wrappedText(
            value: String,
            x: Float,
            startY: Float,
            width: Float,
            typeface: PDFont,
            size: Float,
            color: Color,
            leading: Float
        ) {
            var textY = startY
            wrap(safePdf(value), width, typeface, size).forEach { line ->
                text(line, x, textY, typeface, size, color)
                textY -= leading
            }
            // Leaves y at the baseline after the last line, which brandHeader then lowers.
            y = textY
        }

        private fun text(value: String, x: Float, atY: Float, typeface: PDFont, size: Float, color: Color) {
            val safe = safePdf(value)
            out.beginText()
            out.setFont(typeface, size)
            out.setNonStrokingColor(color)
            out.newLineAtOffset(x, atY)
            out.showText(safe)
            out.endText()
        }

        /**
         * Greedy word wrap without breaking words: a word wider than maxWidth gets a line of its
         * own and overflows. A blank paragraph becomes an empty line.
         */
        private fun wrap(value: String, maxWidth: Float, typeface: PDFont, size: Float): List<String> {
            val paragraphs = value.replace("\r", "").split('\n')
            val lines = mutableListOf<String>()
            paragraphs.forEach { paragraph ->
                val words = paragraph.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                if (words.isEmpty()) {
                    lines += ""
                    return@forEach
                }
                var current = ""
                words.forEach { word ->
                    val candidate = if (current.isEmpty()) word else "$current $word"
                    val candidateWidth = typeface.getStringWidth(safePdf(candidate)) / 1000f * size
                    if (candidateWidth > maxWidth && current.isNotEmpty()) {
                        lines += current
                        current = word
                    } else {
                        current = candidate
                    }
                }
                if (current.isNotEmpty()) lines += current
            }
            return lines
        }

        /**
         * Removes one character at a time until the text plus "..." fits, but keeps at least 4
         * characters, so very narrow limits can still overflow.
         */
        private fun ellipsize(value: String, maxWidth: Float, typeface: PDFont, size: Float): String {
            if (typeface.getStringWidth(value) / 1000f * size <= maxWidth) return value
            var shortened = value
            while (shortened.length > 4 && typeface.getStringWidth("$shortened...") / 1000f * size > maxWidth) {
                shortened = shortened.dropLast(1)
            }
            return "$shortened..."
        }

        // Keeps only characters the standard Type 1 fonts can encode.
        private fun safePdf(value: String): String =
            value
                .replace('\u20ac', 'E')
                .replace('\u2013', '-')
                .replace('\u2014', '-')
                .replace('\u2022', '-')
                .replace('\u00a0', ' ')
                .replace('\u201c', '"')
                .replace('\u201d', '"')
                .replace('\u2019', '\'')
                .filter { it == '\n' || it == '\t' || it in ' '..'\u00ff' }

        /**
         * Delegates to the object-level helper so every document formats money the same way.
         */
        private fun money(value: Double): String = PassengerPdfDocuments.money(value)

        private fun displayDate(value: String): String = PassengerPdfDocuments.displayDate(value)

        /**
         * For example, 21.0 gives "21,00 %".
         */
        private fun formatPercent(value: Double): String = String.format(Locale("es", "ES"), "%.2f %%", value)
    }

    /**
     * The user's Downloads folder, created if missing; the mkdirs result is not checked.
     */
    private fun downloads(): File = File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }

    /**
     * Returns the name unchanged when it is free, otherwise adds -2, -3 and so on before the
     * extension. If "Parte.pdf" and "Parte-2.pdf" exist, the result is "Parte-3.pdf". A name
     * without a dot gets the extension "pdf".
     */
    private fun unique(directory: File, fileName: String): File {
        val base = fileName.substringBeforeLast('.')
        val extension = fileName.substringAfterLast('.', "pdf")
        var result = File(directory, fileName)
        var suffix = 2
        while (result.exists()) {
            result = File(directory, "$base-$suffix.$extension")
            suffix++
        }
        return result
    }

    /**
     * Does nothing where the desktop API is not supported, and ignores any failure to open.
     */
    private fun openPdf(file: File) {
        if (Desktop.isDesktopSupported()) {
            runCatching { Desktop.getDesktop().open(file) }
        }
    }

    /**
     * Keeps ASCII letters, digits, dot, underscore and hyphen, and turns every other character
     * into "_" after trimming. " AB 12/3 " becomes "AB_12_3", an accented letter also becomes "_",
     * and the result is cut to 80 characters.
     */
    private fun safeFilePart(value: String): String =
        value.trim().replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)

    /**
     * Uses Spanish grouping and decimal marks, so 12345.5 prints as "12.345,50 EUR".
     */
    private fun money(value: Double): String = String.format(Locale("es", "ES"), "%,.2f EUR", value)

    /**
     * Turns an ISO yyyy-MM-dd string into dd/MM/yyyy; anything that does not parse, including an
     * empty string, is returned unchanged.
     */
    private fun displayDate(value: String): String = runCatching {
        LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    }.getOrElse { value }

    /**
     * Colours shared by the work order writer and the block writer; the invoice writer adds its
     * own ink, accent and light colours.
     */
    private val navy = Color(7, 29, 50)
    private val blue = Color(10, 115, 240)
    private val muted = Color(101, 120, 138)
    private val border = Color(220, 229, 238)
    private val soft = Color(244, 247, 250)
    /**
     * The standard Helvetica Type 1 fonts, which need no font file. This limited character set is
     * why every writer filters its text before drawing.
     */
    private val font = PDType1Font.HELVETICA
    private val bold = PDType1Font.HELVETICA_BOLD
}
