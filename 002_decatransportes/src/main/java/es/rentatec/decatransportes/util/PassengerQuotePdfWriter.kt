/*
 * Renders a passenger-transport quote into a PDFBox document as A4 pages drawn from top to bottom.
 * Every drawing helper shares one cursor `y` and the current content stream `out`. Sections call
 * ensure or nextPage to start a new page when the space above the bottom margin runs out, and
 * nextPage repeats a continuation header that includes the current `context`. Call write() once
 * after construction: it draws the sections in a fixed order, then footers() closes the last
 * stream and reopens every page in append mode to stamp "Página n de m". All text passes through
 * safe() and wrap() so it fits the Helvetica standard font and the column widths.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
import java.awt.Color
import java.math.BigDecimal
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.min
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * Building the writer throws NoSuchElementException if `stages` is empty, because `period` reads
 * its first and last entries. The constructor adds the first page at once. Closing ends only the
 * current page stream, and the caller keeps ownership of the document.
 */
class PassengerQuotePdfWriter(
    private val document: PDDocument,
    private val selected: PassengerService,
    private val stages: List<PassengerService>,
    private val companyName: String,
    private val companyTaxId: String,
    private val customer: PassengerClient?,
    private val profile: PassengerBillingProfile?,
    private val options: PassengerQuoteOptions,
    private val amounts: PassengerQuoteAmounts,
    logoBytes: ByteArray?
) : AutoCloseable {
    private val regular: PDFont = PDType1Font.HELVETICA
    private val bold: PDFont = PDType1Font.HELVETICA_BOLD
    private val ink = Color(18, 43, 60)
    private val accent = Color(5, 119, 132)
    private val muted = Color(94, 115, 131)
    private val lineColor = Color(219, 230, 236)
    private val soft = Color(241, 247, 249)
    private val left = 44f
    /**
     * The usable width is the A4 width minus 88 points, which leaves 44-point margins on both
     * sides, matching `left`.
     */
    private val width = PDRectangle.A4.width - 88f
    private val pageHeight = PDRectangle.A4.height
    /**
     * Content never goes below this line. Footers are drawn later, lower on the page, at heights
     * 48 and 32.
     */
    private val bottom = 72f
    private val reference = selected.reference.ifBlank { selected.id.toString() }
    /**
     * The period comes from the first and last stages in list order, not from the earliest and
     * latest dates.
     */
    private val period = if (stages.first().date == stages.last().date) date(stages.first().date)
        else "${date(stages.first().date)} - ${date(stages.last().date)}"
    /**
     * The logo is checked when the writer is built. An empty array or one over the byte limit
     * fails `require`, and a decode failure is rethrown as IllegalArgumentException with the
     * original cause.
     */
    private val logo = logoBytes?.let {
        require(it.isNotEmpty() && it.size <= MAX_LOGO_BYTES) { "El logotipo de la empresa no tiene un tamaño válido." }
        runCatching { PDImageXObject.createFromByteArray(document, it, "company-quote-logo") }
            .getOrElse { error -> throw IllegalArgumentException("No se pudo leer el logotipo de la empresa. Usa una imagen PNG o JPEG.", error) }
    }
    /**
     * Caches the output of safe() for each code point that needs a font-encoding check.
     */
    private val encodedCharacters = mutableMapOf<Int, String>()
    private var out: PDPageContentStream
    /**
     * Baseline cursor in PDF points, measured up from the bottom of the page. Each section lowers
     * it after drawing.
     */
    private var y: Float
    /**
     * Makes close() idempotent, because footers() closes the stream itself and the caller may
     * still close the writer.
     */
    private var closed = false
    /**
     * Section name that nextPage prints under the continuation header. Each section sets it before
     * drawing content that can overflow.
     */
    private var context = ""

    init {
        val page = PDPage(PDRectangle.A4)
        document.addPage(page)
        out = PDPageContentStream(document, page)
        y = pageHeight - 42f
    }

    /**
     * The section order decides layout. Settlement comes before the itinerary, and the commercial
     * terms get their context here because commercialTerms() does not set it.
     */
    fun write() {
        header()
        parties()
        summary()
        settlement()
        itinerary()
        context = "Condiciones comerciales"
        commercialTerms()
        note("Presupuesto comercial. No es factura ni documento DeCA. La contratación y la reserva de recursos requieren confirmación de la empresa.")
        footers()
    }

    override fun close() {
        if (!closed) { out.close(); closed = true }
    }

    /**
     * The logo is fitted into a 184×57 box; without a logo, a two-line text mark is drawn instead.
     * The reference is wrapped at 230 points and right-aligned, one line every 13 points.
     */
    private fun header() {
        rule(pageHeight - 22f, accent, 3f)
        val top = y
        if (logo != null) drawLogo(left, top, 184f, 57f)
        else {
            text("TRANSPORTE", left, top - 19f, bold, 12f, accent)
            text("DE VIAJEROS", left, top - 37f, bold, 12f, ink)
        }
        rightText("PRESUPUESTO", left + width, top - 23f, bold, 25f, ink)
        var referenceY = top - 44f
        wrap(reference, 230f, bold, 10.2f).forEach {
            rightText(it, left + width, referenceY, bold, 10.2f, accent)
            referenceY -= 13f
        }
        // With one reference line, referenceY ends at top-57, so both values give top-65. A second
        // line pushes the date box down to top-78.
        y = min(top - 65f, referenceY - 8f)
        val h = 43f
        rectangle(left, y - h, width, h, soft)
        text("FECHA DE LA PROPUESTA", left + 13f, y - 14f, bold, 7.2f, muted)
        text(date(options.issueDate), left + 13f, y - 31f, bold, 10.2f, ink)
        text("VÁLIDO HASTA", left + width / 2f + 12f, y - 14f, bold, 7.2f, muted)
        // A null or blank validity date prints a request to ask the company instead.
        text(options.validUntil?.takeIf(String::isNotBlank)?.let { date(it) } ?: "Consultar con la empresa", left + width / 2f + 12f, y - 31f, bold, 10.2f, ink)
        y -= h + 15f
    }

    /**
     * Draws two columns of equal width with an 18-point gap.
     */
    private fun parties() {
        val columnWidth = (width - 18f) / 2f
        val companyLines = partyLines(
            columnWidth = columnWidth,
            name = companyName.ifBlank { "Empresa de transporte" },
            taxId = companyTaxId,
            address = profile?.fullAddress ?: "",
            email = profile?.email ?: "",
            phone = profile?.phone ?: "",
            contact = ""
        )
        // Client-record details are used only when that record matches the service's client id.
        // For each field, a non-blank value from the service wins over the record.
        val linkedClient = customer?.takeIf { it.id > 0L && it.id == selected.clientId }
        val clientLines = partyLines(
            columnWidth = columnWidth,
            name = selected.clientName.ifBlank { linkedClient?.name.orEmpty() }.ifBlank { "Cliente por confirmar" },
            taxId = selected.clientTaxId.ifBlank { linkedClient?.taxId.orEmpty() },
            address = linkedClient?.address.orEmpty(),
            email = linkedClient?.email.orEmpty(),
            phone = selected.contactPhone.ifBlank { linkedClient?.phone.orEmpty() },
            contact = selected.contactName.ifBlank { linkedClient?.contactName.orEmpty() }
        )
        var companyIndex = 0
        var clientIndex = 0
        var continuation = false
        // Paginates both columns together. Each pass fills as many rows of each column as fit,
        // draws them side by side, then starts a new page if either column still has rows left.
        while (companyIndex < companyLines.size || clientIndex < clientLines.size) {
            ensure(100f)
            // After ensure(100), at least 57 points remain, more than the tallest row (14). So at
            // least one row fits whenever rows remain, and the loop always advances.
            val rowsAvailable = y - bottom - 43f
            var companyRows = 0
            var companyHeight = 0f
            while (companyIndex + companyRows < companyLines.size) {
                val row = companyLines[companyIndex + companyRows]
                if (companyHeight + row.height > rowsAvailable) break
                companyHeight += row.height
                companyRows += 1
            }
            var clientRows = 0
            var clientHeight = 0f
            while (clientIndex + clientRows < clientLines.size) {
                val row = clientLines[clientIndex + clientRows]
                if (clientHeight + row.height > rowsAvailable) break
                clientHeight += row.height
                clientRows += 1
            }
            val companyRowsSlice = companyLines.subList(companyIndex, companyIndex + companyRows)
            val clientRowsSlice = clientLines.subList(clientIndex, clientIndex + clientRows)
            val contentHeight = maxOf(companyRowsSlice.sumOf { it.height.toDouble() }, clientRowsSlice.sumOf { it.height.toDouble() }).toFloat()
            // The box height follows the taller column plus 35 points for the label and padding,
            // and is never less than 66.
            val h = maxOf(66f, contentHeight + 35f)

            // Local function that reads the shared `h`, `y` and `continuation` of the current
            // pass. Only the client column gets a shaded background.
            fun partyColumn(x: Float, label: String, rows: List<Line>, shaded: Boolean) {
                if (shaded) rectangle(x, y - h, columnWidth, h, soft)
                text(if (continuation) "$label - continuación" else label, x + 11f, y - 13f, bold, 7.4f, accent)
                var lineY = y - 32f
                rows.forEach { line ->
                    text(
                        line.value,
                        x + 11f,
                        lineY,
                        if (line.strong) bold else regular,
                        line.size,
                        if (line.muted) muted else ink
                    )
                    lineY -= line.height
                }
            }

            partyColumn(left, "EMPRESA", companyRowsSlice, shaded = false)
            partyColumn(left + columnWidth + 18f, "PROPUESTA PARA", clientRowsSlice, shaded = true)
            // Indices advance only by the rows drawn. Later passes start at the first row not yet
            // drawn and add "continuación" to the labels.
            y -= h + 14f
            companyIndex += companyRows
            clientIndex += clientRows
            if (companyIndex < companyLines.size || clientIndex < clientLines.size) {
                nextPage()
                continuation = true
            }
        }
    }

    private fun summary() {
        val title = selected.tripName.ifBlank {
            if (stages.size > 1) "Viaje de varios días" else "Servicio discrecional de viajeros"
        }
        context = title
        // Counts distinct dates and distinct positive passenger counts. For example, stage counts
        // 30, 30 and 0 reduce to [30] and print "30 viajeros", while 30 and 45 print "Viajeros
        // según recorrido".
        val days = stages.map(PassengerService::date).distinct().size
        val passengers = stages.map(PassengerService::passengers).filter { it > 0 }.distinct().sorted()
        val passengerLabel = when {
            passengers.isEmpty() -> "Viajeros por confirmar"
            passengers.size == 1 -> "${passengers.single()} viajeros"
            else -> "Viajeros según recorrido"
        }
        val info = "$period | $days ${if (days == 1) "jornada" else "jornadas"} | " +
            "${stages.size} ${if (stages.size == 1) "recorrido" else "recorridos"} | $passengerLabel"
        val titleLines = wrap(title, width - 26f, bold, 13f)
        val infoLines = wrap(info, width - 26f, regular, 9f)
        // One title line and one info line give 38 + 17 + 13 = 68. Boxes taller than 160 points
        // are drawn through field() instead, which can split across pages.
        val h = 38f + titleLines.size * 17f + infoLines.size * 13f
        if (h <= 160f) {
            ensure(h + 12f)
            text("PROPUESTA DE VIAJE", left + 13f, y - 12f, bold, 7.5f, muted)
            var lineY = y - 31f
            titleLines.forEach { text(it, left + 13f, lineY, bold, 13f, ink); lineY -= 17f }
            lineY -= 4f
            infoLines.forEach { text(it, left + 13f, lineY, regular, 9f, muted); lineY -= 13f }
            y -= h + 12f
        } else {
            // Too tall for the summary box: fall back to page-splitting fields.
            field("PROPUESTA DE VIAJE", title, true)
            field("FECHAS Y VIAJEROS", info)
        }
    }

    /**
     * Drops blank entries. Two consecutive entries share a row only if each wraps to at most three
     * lines in half the width. Otherwise the first gets a full-width field, and the next pair
     * check starts from the second entry.
     */
    private fun commercialTerms() {
        val fields = listOf(
            "EL PRECIO INCLUYE" to options.includedServices,
            "NO INCLUIDO" to options.excludedServices,
            "FORMA Y CONDICIONES DE PAGO" to options.paymentTerms,
            "CONDICIONES DEL PRESUPUESTO" to options.conditions
        ).filter { it.second.isNotBlank() }
        val gap = 12f
        val columnWidth = (width - gap) / 2f
        var index = 0
        while (index < fields.size) {
            // This local `left` hides the margin property, which is why the column positions below
            // use this.left.
            val left = fields[index]
            val right = fields.getOrNull(index + 1)
            val compact = right != null &&
                isShortTerm(columnWidth, left.second) &&
                isShortTerm(columnWidth, right.second)
            if (compact) {
                val leftLines = wrap(left.second, columnWidth - 26f, regular, 9.6f)
                val rightLines = wrap(right!!.second, columnWidth - 26f, regular, 9.6f)
                // For example, three lines on the left and two on the right give a height of 30 +
                // 3 × 13.8 = 71.4.
                val h = 30f + maxOf(leftLines.size, rightLines.size) * 13.8f
                ensure(h + 10f)
                termColumn(this.left, h, columnWidth, left.first, leftLines)
                termColumn(this.left + columnWidth + gap, h, columnWidth, right.first, rightLines)
                y -= h + 10f
                index += 2
            } else {
                field(left.first, left.second)
                index += 1
            }
        }
    }

    /**
     * groupBy keeps dates in the order they first appear, so "Jornada n" follows the order of the
     * stage list, not calendar order.
     */
    private fun itinerary() {
        stages.groupBy(PassengerService::date).entries.forEachIndexed { index, entry ->
            val day = entry.key
            val list = entry.value
            context = "Jornada ${index + 1} - ${date(day)}"
            // Reserves 95 points so a day heading does not sit alone at the bottom of a page.
            ensure(95f)
            // Produces the weekday name in Spanish. A date that cannot be parsed gives an empty
            // name, which is filtered out of the right-hand label.
            val weekday = runCatching {
                LocalDate.parse(day).format(DateTimeFormatter.ofPattern("EEEE", Locale("es", "ES")))
            }.getOrDefault("")
            text("JORNADA ${index + 1}", left, y, bold, 8.3f, accent)
            rightText(
                listOf(weekday, date(day)).filter { it.isNotBlank() }.joinToString(" · "),
                left + width,
                y,
                bold,
                8.3f,
                muted
            )
            y -= 10f
            rule(y, lineColor, 0.7f)
            y -= 14f

            list.forEachIndexed { stageIndex, stage ->
                val itinerary = buildString {
                    append(stage.origin.ifBlank { "Origen por confirmar" })
                    append(" -> ")
                    append(stage.destination.ifBlank { "Destino por confirmar" })
                    if (stage.loadingPlace.isNotBlank()) append("\nRecogida: ${stage.loadingPlace}")
                    if (stage.intermediateStops.isNotBlank()) append("\nParadas: ${stage.intermediateStops}")
                    // Stage details that repeat the trip name already shown in the summary are
                    // skipped.
                    if (stage.details.isNotBlank() && stage.details != selected.tripName) append("\n${stage.details}")
                    // The count of distinct passenger values here includes zeros, unlike the
                    // summary. Stages with 30 and 0 therefore print "Viajeros: 30" on the first
                    // stage.
                    if (stage.passengers > 0 && stages.map(PassengerService::passengers).distinct().size > 1) {
                        append("\nViajeros: ${stage.passengers}")
                    }
                }
                // Joins whichever of the start and end times are present, for example "09:00 -
                // 13:00", or just "09:00" if only one is set.
                val schedule = listOf(stage.startTime, stage.endTime).filter(String::isNotBlank).joinToString(" - ")
                    .ifBlank { "Horario por confirmar" }
                field(
                    if (list.size > 1) "RECORRIDO ${stageIndex + 1} · $schedule" else "HORARIO · $schedule",
                    itinerary
                )
            }
            y -= 3f
        }
    }

    /**
     * Two layouts: a single proposed amount, or base, tax and total when the total is set. In the
     * second layout, base, tax and options.taxRate must also be non-null, or `!!` throws.
     */
    private fun settlement() {
        context = "Propuesta económica"
        val amountRow = amounts.total != null
        val boxHeight = if (amountRow) 113f else 81f
        ensure(boxHeight + 23f)
        val top = y
        rectangle(left, y - boxHeight, width, boxHeight, ink)
        text("PROPUESTA ECONÓMICA", left + 16f, y - 20f, bold, 8f, Color.WHITE)
        if (amounts.total == null) {
            text("Importe propuesto", left + 16f, y - 44f, regular, 10f, Color.WHITE)
            // Shrinks the font so the amount fits within half the box width.
            fittedRight(money(amounts.amount), left + width - 16f, y - 45f, width / 2f, bold, 24f, Color.WHITE)
            text("Impuestos pendientes de concretar con la empresa.", left + 16f, y - 67f, regular, 8.6f, Color.WHITE)
        } else {
            text("Base", left + 16f, y - 41f, regular, 9.3f, Color.WHITE)
            rightText(money(amounts.base!!), left + width - 16f, y - 41f, regular, 9.3f, Color.WHITE)
            // The rate is printed without trailing zeros and with a decimal comma: 21.0 becomes
            // "21" and 10.5 becomes "10,5".
            text("Impuesto (${BigDecimal.valueOf(options.taxRate!!).stripTrailingZeros().toPlainString().replace('.', ',')} %)", left + 16f, y - 58f, regular, 9.3f, Color.WHITE)
            rightText(money(amounts.tax!!), left + width - 16f, y - 58f, regular, 9.3f, Color.WHITE)
            out.setStrokingColor(Color(75, 100, 116)); out.setLineWidth(0.5f)
            out.moveTo(left + 16f, y - 69f); out.lineTo(left + width - 16f, y - 69f); out.stroke()
            text("TOTAL PRESUPUESTO", left + 16f, y - 94f, bold, 10f, Color.WHITE)
            fittedRight(money(amounts.total), left + width - 16f, y - 96f, width / 2f, bold, 24f, Color.WHITE)
        }
        // Moves the cursor from the saved top so that the next section starts 17 points below the
        // box.
        y = top - boxHeight - 17f
    }

    /**
     * Splits the wrapped value across pages. Each chunk gets its own box, and every chunk after
     * the first is labelled "continuación". Title style uses larger bold text and draws no border.
     */
    private fun field(label: String, value: String, titleStyle: Boolean = false) {
        val face = if (titleStyle) bold else regular
        val size = if (titleStyle) 13f else 9.6f
        val leading = if (titleStyle) 17f else 13.8f
        val lines = wrap(value, width - 26f, face, size)
        var index = 0
        while (index < lines.size) {
            ensure(69f)
            // For example, with y at 200 and a bottom margin of 72, (200 − 72 − 36) / 13.8 gives 6
            // lines. After ensure(69), at least two body lines fit, and at least one is always
            // taken.
            val available = ((y - bottom - 36f) / leading).toInt().coerceAtLeast(1)
            val count = min(lines.size - index, available)
            val h = 30f + count * leading
            if (!titleStyle) {
                out.setStrokingColor(lineColor); out.setLineWidth(0.65f)
                out.addRect(left, y - h, width, h); out.stroke()
            }
            text(if (index == 0) label else "$label - continuación", left + 13f, y - 13f, bold, 7.5f, muted)
            var lineY = y - 31f
            lines.subList(index, index + count).forEach { text(it, left + 13f, lineY, face, size, ink); lineY -= leading }
            y -= h + 10f
            index += count
            // A new page starts only when lines remain, so the next section continues on the same
            // page.
            if (index < lines.size) nextPage()
        }
    }

    private fun note(value: String) {
        val lines = wrap(value, width, regular, 7.6f)
        ensure(lines.size * 10f + 8f)
        lines.forEach { text(it, left, y - 7f, regular, 7.6f, muted); y -= 10f }
    }

    /**
     * Starts a new page when a block of `height` points would go past the bottom margin.
     */
    private fun ensure(height: Float) { if (y - height < bottom) nextPage() }

    /**
     * Closes the current stream before opening a stream on the new page, then draws a continuation
     * header. The reference is wrapped 100 points short of the full width to leave room for the
     * logo on the right.
     */
    private fun nextPage() {
        out.close()
        val page = PDPage(PDRectangle.A4)
        document.addPage(page)
        out = PDPageContentStream(document, page)
        y = pageHeight - 42f
        text("PRESUPUESTO · CONTINUACIÓN", left, y, bold, 8.5f, accent)
        y -= 16f
        wrap(reference, width - 100f, bold, 9f).forEach {
            text(it, left, y, bold, 9f, ink)
            y -= 12f
        }
        logo?.let { drawLogo(left + width - 82f, pageHeight - 35f, 82f, 33f) }
        // With one reference line, y would be top-76. Taking the minimum with top-83 puts the
        // context line at least 83 points below the top.
        y = min(y - 6f, pageHeight - 83f)
        if (context.isNotBlank()) {
            wrap(context, width, regular, 8.5f).forEach { text(it, left, y, regular, 8.5f, muted); y -= 12f }
        }
        rule(y - 2f, lineColor, 0.7f)
        y -= 18f
    }

    /**
     * Closes the last page stream first, then appends to every page with compression on and the
     * graphics state reset. Earlier colours and line widths therefore do not affect the footer.
     */
    private fun footers() {
        close()
        val count = document.numberOfPages
        for (pageIndex in 0 until count) {
            PDPageContentStream(document, document.getPage(pageIndex), PDPageContentStream.AppendMode.APPEND, true, true).use { stream ->
                val page = "Página ${pageIndex + 1} de $count"
                stream.setStrokingColor(lineColor); stream.setLineWidth(0.65f)
                stream.moveTo(left, 48f); stream.lineTo(left + width, 48f); stream.stroke()
                fun pageText(value: String, x: Float) {
                    stream.beginText(); stream.setFont(regular, 7.3f); stream.setNonStrokingColor(muted)
                    stream.newLineAtOffset(x, 32f); stream.showText(safe(value)); stream.endText()
                }
                pageText("Presupuesto comercial · ${date(options.issueDate)}", left)
                // Right-aligns the page number by subtracting its measured width from the right
                // margin.
                pageText(page, left + width - measure(page, regular, 7.3f))
            }
        }
    }

    /**
     * Keeps the aspect ratio and hangs the image from `top`. For example, a 400×100 image in a
     * 184×57 box scales by min(0.46, 0.57) = 0.46 and is drawn at 184×46.
     */
    private fun drawLogo(x: Float, top: Float, maxWidth: Float, maxHeight: Float) {
        val image = logo ?: return
        val scale = min(maxWidth / image.width, maxHeight / image.height)
        out.drawImage(image, x, top - image.height * scale, image.width * scale, image.height * scale)
    }

    /**
     * Each call opens and closes its own text block, so font and colour never carry over between
     * calls.
     */
    private fun text(value: String, x: Float, atY: Float, face: PDFont, size: Float, color: Color) {
        out.beginText(); out.setFont(face, size); out.setNonStrokingColor(color)
        out.newLineAtOffset(x, atY); out.showText(safe(value)); out.endText()
    }

    private fun rightText(value: String, right: Float, atY: Float, face: PDFont, size: Float, color: Color) {
        text(value, right - measure(value, face, size), atY, face, size, color)
    }

    /**
     * The size is reduced in proportion when the text is wider than maxWidth. For example, text
     * 300 points wide at size 24 with a 250-point limit is drawn at 20. The floor of 1 avoids
     * dividing by zero for empty text.
     */
    private fun fittedRight(value: String, right: Float, atY: Float, maxWidth: Float, face: PDFont, preferred: Float, color: Color) {
        val size = min(preferred, preferred * maxWidth / measure(value, face, preferred).coerceAtLeast(1f))
        rightText(value, right, atY, face, size, color)
    }

    private fun rectangle(x: Float, atY: Float, w: Float, h: Float, color: Color) {
        out.setNonStrokingColor(color); out.addRect(x, atY, w, h); out.fill()
    }

    private fun rule(atY: Float, color: Color, thickness: Float) {
        out.setStrokingColor(color); out.setLineWidth(thickness)
        out.moveTo(left, atY); out.lineTo(left + width, atY); out.stroke()
    }

    // Word wrap per paragraph; words wider than the line are broken by character.
    private fun wrap(value: String, maxWidth: Float, face: PDFont, size: Float): List<String> {
        val result = mutableListOf<String>()
        // Each newline-separated paragraph adds at least one line, so an empty paragraph becomes
        // an empty line and blank lines are kept.
        for (paragraph in safe(value).split('\n')) {
            var row = ""
            paragraph.trim().split(Regex("\\s+")).filter(String::isNotBlank).forEach { word ->
                val next = if (row.isEmpty()) word else "$row $word"
                if (measure(next, face, size) <= maxWidth) row = next else {
                    if (row.isNotEmpty()) result.add(row)
                    row = ""
                    // A word that does not fit starts a new line and is split into characters; the
                    // last piece stays in `row` so later words can join it.
                    word.forEach { character ->
                        if (row.isNotEmpty() && measure("$row$character", face, size) > maxWidth) {
                            result.add(row); row = ""
                        }
                        row += character
                    }
                }
            }
            result.add(row)
        }
        return result.ifEmpty { listOf("") }
    }

    /**
     * Standard-font glyph widths are given per 1000 units of the em, so they are scaled by the
     * font size.
     */
    private fun measure(value: String, face: PDFont, size: Float) =
        face.getStringWidth(safe(value)) / 1000f * size

    // Replaces characters the standard font cannot encode; results are cached per code point.
    private fun safe(value: String): String = buildString {
        // Line endings are unified and the text is normalised to NFC, so a letter written with a
        // separate accent becomes one code point that the font can encode. Typographic spaces,
        // dashes, quotes and arrows map to plain forms. Control characters become spaces and
        // characters the font cannot encode become "?".
        value.replace("\r\n", "\n").replace('\r', '\n').let { Normalizer.normalize(it, Normalizer.Form.NFC) }.codePoints().forEach { codePoint ->
            append(
                when (codePoint) {
                    '\n'.code -> "\n"
                    '\t'.code, 0x00A0, 0x202F -> " "
                    0x2011, 0x2013, 0x2014 -> "-"
                    0x2018, 0x2019 -> "'"
                    0x201C, 0x201D -> "\""
                    0x2192 -> " -> "
                    else -> encodedCharacters.getOrPut(codePoint) {
                        val character = String(Character.toChars(codePoint))
                        when {
                            Character.isISOControl(codePoint) -> " "
                            runCatching { regular.encode(character) }.isSuccess -> character
                            else -> "?"
                        }
                    }
                }
            )
        }
    }

    /**
     * ISO year-month-day dates are reformatted as day/month/year. Any other text is returned
     * unchanged.
     */
    private fun date(value: String): String = runCatching {
        LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    }.getOrDefault(value)

    /**
     * Uses Spanish separators: 12345.5 becomes "12.345,50 EUR".
     */
    private fun money(value: BigDecimal): String = "%,.2f EUR".format(Locale("es", "ES"), value)

    /**
     * Blank values add no rows. Bold rows are 14 points tall and others 12.5, wrapped at the
     * column width minus 22 points of padding.
     */
    private fun partyLines(
        columnWidth: Float,
        name: String,
        taxId: String,
        address: String,
        email: String,
        phone: String,
        contact: String
    ): List<Line> = buildList {
        fun addLine(value: String, strong: Boolean = false, size: Float = 9.1f, muted: Boolean = false) {
            if (value.isBlank()) return
            wrap(value, columnWidth - 22f, if (strong) bold else regular, size)
                .forEach { add(Line(it, size, strong, muted, if (strong) 14f else 12.5f)) }
        }
        addLine(name, strong = true, size = 10.5f)
        if (taxId.isNotBlank()) addLine("NIF/CIF $taxId", size = 8.5f)
        addLine(address, muted = true)
        addLine(contact, muted = true)
        addLine(email, muted = true, size = 8.5f)
        addLine(phone, muted = true, size = 8.5f)
    }

    /**
     * Wraps at the same width and font as the compact term columns, so the three-line test matches
     * what is drawn.
     */
    private fun isShortTerm(columnWidth: Float, value: String): Boolean =
        wrap(value, columnWidth - 26f, regular, 9.6f).size <= 3

    /**
     * Draws at the current y without moving it; the caller lowers y once for both columns.
     */
    private fun termColumn(
        x: Float,
        h: Float,
        columnWidth: Float,
        label: String,
        lines: List<String>
    ) {
        out.setStrokingColor(lineColor)
        out.setLineWidth(0.65f)
        out.addRect(x, y - h, columnWidth, h)
        out.stroke()
        text(label, x + 13f, y - 13f, bold, 7.5f, muted)
        var lineY = y - 31f
        lines.forEach {
            text(it, x + 13f, lineY, regular, 9.6f, ink)
            lineY -= 13.8f
        }
    }

    /**
     * One pre-wrapped party row, carrying its own font size, style and the vertical space it
     * takes.
     */
    private data class Line(
        val value: String,
        val size: Float = 9.3f,
        val strong: Boolean = false,
        val muted: Boolean = false,
        val height: Float = 13f
    )

    companion object {
        /**
         * The logo byte limit is 8 MiB.
         */
        private const val MAX_LOGO_BYTES = 8 * 1024 * 1024
    }
}
