/*
 * Lays out a quote as a single A4 page of PDF drawing steps, built from a JSON quote and the
 * issuing company's details. The layout code records each text, rectangle, rule and image as a
 * deferred operation while a y cursor moves down the page. fit retries that layout with
 * progressively smaller text sizes and gaps until the content ends above the bottom margin, and
 * fails if no size fits. The returned Layout replays the recorded operations onto a content stream
 * only when paint is called. Every string passes through safe first, which normalizes it and
 * checks that both fonts can encode each character, so problem text fails before anything is
 * drawn.
 */
package es.rentatec.decatransportes.util

import java.awt.Color
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.json.JSONArray
import org.json.JSONObject

internal class SinglePageQuote(
    private val quote: JSONObject,
    private val companyName: String,
    private val companyTaxId: String,
    private val regular: PDFont,
    private val bold: PDFont,
    private val logo: PDImageXObject?
) {
    /**
     * These JSON lookups run at construction, so a quote without "data", "totals", "items" or
     * "lines" throws here, before fit is called.
     */
    private val data = quote.getJSONObject("data")
    private val number = independentQuoteNumber(quote)
    private val totals = quote.getJSONObject("totals")
    private val items = data.getJSONArray("items")
    private val amounts = totals.getJSONArray("lines")
    private val pageHeight = PDRectangle.A4.height
    /**
     * Side margins of 34 points each, which leaves a content width of about 527 points on A4.
     */
    private val left = 34f
    private val right = PDRectangle.A4.width - left
    private val width = right - left
    /**
     * This is the lowest y the content cursor may reach. The footer sits below it, at 43 and 29,
     * and is not counted.
     */
    private val bottom = 55f
    private val ink = Color(26, 47, 62)
    private val accent = Color(0, 119, 132)
    private val muted = Color(79, 99, 113)
    private val pale = Color(239, 246, 248)
    private val border = Color(214, 226, 231)
    /**
     * Holds the code points already checked against both fonts. It is shared across layout
     * attempts, so each character is checked only once per instance.
     */
    private val encoded = mutableSetOf<Int>()
    /**
     * Spanish symbols give '.' for grouping and ',' for decimals, so 1234.56 formats as
     * "1.234,56".
     */
    private val currency = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.forLanguageTag("es-ES")))

    /**
     * Items and amount lines are paired by index, so both arrays need the same length, between 1
     * and 100. Profiles are tried from roomiest to tightest, and the first complete layout ending
     * at or above bottom is returned. Each attempt rebuilds every operation from scratch.
     */
    fun fit(): Layout {
        require(items.length() in 1..100 && items.length() == amounts.length()) {
            "El servidor devolvió un desglose incompleto."
        }
        // Each profile gives the body font size and the vertical gap between blocks. For example,
        // size 10 gives a leading of 11.8 points.
        val profiles = listOf(
            Profile(10f, 9f),
            Profile(9.5f, 7f),
            Profile(9f, 5f),
            Profile(8.5f, 4f)
        )
        for (profile in profiles) {
            val layout = arrange(profile)
            if (layout.end >= bottom) return layout
        }
        throw IllegalArgumentException(
            "El contenido no cabe en una sola página A4 con letra legible. El presupuesto sigue guardado: " +
                "resume el itinerario o las condiciones y vuelve a generar el PDF. No se ha recortado " +
                "información ni creado un PDF incompleto."
        )
    }

    /**
     * Line endings become LF, and the text is NFC-normalized. Tabs and code point 160 become
     * spaces, code point 8594 becomes " -> ", and other control characters become spaces. Every
     * other character must be encodable by both the regular and bold fonts; otherwise an
     * IllegalArgumentException naming it is thrown.
     */
    private fun safe(value: String): String {
        val out = StringBuilder()
        Normalizer.normalize(value.replace("\r\n", "\n").replace('\r', '\n'), Normalizer.Form.NFC)
            .codePoints()
            .forEach { codePoint ->
                when (codePoint) {
                    9, 160 -> out.append(' ')
                    10 -> out.append('\n')
                    8594 -> out.append(" -> ")
                    else -> when {
                        Character.isISOControl(codePoint) -> out.append(' ')
                        else -> {
                            val text = String(Character.toChars(codePoint))
                            // add returns true only for an unseen code point, so the two encode
                            // attempts run once per character.
                            if (encoded.add(codePoint)) {
                                runCatching {
                                    regular.encode(text)
                                    bold.encode(text)
                                }.onFailure {
                                    throw IllegalArgumentException(
                                        "El PDF no admite el carácter '$text'. Sustitúyelo para conservar el texto correctamente."
                                    )
                                }
                            }
                            out.append(text)
                        }
                    }
                }
            }
        return out.toString()
    }

    /**
     * PDFont widths are in thousandths of the font size. A width of 500 at size 10 therefore
     * measures 5 points.
     */
    private fun measure(value: String, size: Float, strong: Boolean = false): Float =
        (if (strong) bold else regular).getStringWidth(value) * size / 1000f

    /**
     * Text is cleaned, split on newlines and trimmed, and empty lines are dropped, so blank input
     * gives an empty list and blank lines between paragraphs vanish. Words are filled greedily
     * into each line.
     */
    private fun wrap(value: String, available: Float, size: Float, strong: Boolean = false): List<String> {
        val result = mutableListOf<String>()
        for (source in safe(value).lineSequence().map(String::trim).filter { it.isNotEmpty() }) {
            var line = ""
            for (word in source.split(Regex("\\s+"))) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                when {
                    measure(candidate, size, strong) <= available -> line = candidate
                    else -> {
                        // When a word overflows, the current line is flushed and the word is added
                        // one character at a time, starting a new line whenever the next character
                        // would overflow. A single character wider than the space is still placed,
                        // because the line is empty.
                        if (line.isNotEmpty()) result += line
                        line = ""
                        word.codePoints().toArray().forEach { codePoint ->
                            val character = String(Character.toChars(codePoint))
                            if (line.isNotEmpty() && measure("$line$character", size, strong) > available) {
                                result += line
                                line = ""
                            }
                            line += character
                        }
                    }
                }
            }
            if (line.isNotEmpty()) result += line
        }
        return result
    }

    /**
     * Cents become a scale-2 decimal: 123456 prints as "1.234,56 €".
     */
    private fun money(cents: Long): String =
        "${currency.format(BigDecimal.valueOf(cents, 2))} €"

    /**
     * Basis points are divided by 100 and trailing zeros are dropped: 2100 gives "21 %" and 1050
     * gives "10,5 %".
     */
    private fun percentage(points: Long): String =
        "${BigDecimal.valueOf(points, 2).stripTrailingZeros().toPlainString().replace('.', ',')} %"

    /**
     * ISO dates are reordered to day-month-year. Text that does not parse is shown unchanged, and
     * blank text becomes "No indicada".
     */
    private fun date(value: String): String {
        if (value.isBlank()) return "No indicada"
        return runCatching {
            LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        }.getOrDefault(value)
    }

    /**
     * y starts 30 points below the top and only decreases. The local helpers read and move it, and
     * they append drawing lambdas instead of drawing, so one attempt leaves no trace if a later
     * step throws.
     */
    private fun arrange(profile: Profile): Layout {
        val operations = mutableListOf<(PDPageContentStream) -> Unit>()
        var y = pageHeight - 30f

        fun text(
            value: String,
            x: Float,
            baseline: Float,
            size: Float = profile.size,
            strong: Boolean = false,
            color: Color = ink,
            alignRight: Boolean = false
        ) {
            val clean = safe(value)
            val start = if (alignRight) x - measure(clean, size, strong) else x
            // With alignRight, x is the right edge. Text that falls outside the margins, with 0.1
            // point of tolerance, makes layout throw instead of being clipped.
            require(start >= left - 0.1f && start + measure(clean, size, strong) <= right + 0.1f) {
                "Un dato del presupuesto es demasiado ancho para la página."
            }
            // The lambda captures the cleaned string and the start position, and draws only when
            // the layout is painted.
            operations += { stream ->
                stream.beginText()
                stream.setFont(if (strong) bold else regular, size)
                stream.setNonStrokingColor(color)
                stream.newLineAtOffset(start, baseline)
                stream.showText(clean)
                stream.endText()
            }
        }

        // top is the upper edge, and addRect takes the lower-left corner, so h is subtracted.
        fun rectangle(x: Float, top: Float, w: Float, h: Float, color: Color) {
            operations += { stream ->
                stream.setNonStrokingColor(color)
                stream.addRect(x, top - h, w, h)
                stream.fill()
            }
        }

        fun rule(top: Float) {
            operations += { stream ->
                stream.setStrokingColor(border)
                stream.setLineWidth(0.6f)
                stream.moveTo(left, top)
                stream.lineTo(right, top)
                stream.stroke()
            }
        }

        // Each wrapped line is placed with its baseline one font size below y, and y then drops by
        // 1.18 times the size.
        fun paragraph(
            value: String,
            size: Float = profile.size,
            strong: Boolean = false,
            color: Color = ink,
            x: Float = left,
            available: Float = width
        ) {
            wrap(value, available, size, strong).forEach { line ->
                text(line, x, y - size, size, strong, color)
                y -= size * 1.18f
            }
        }

        // A heading takes 8.5 points plus the profile gap.
        fun section(label: String) {
            text(label, left, y - 8.5f, 8.5f, true, accent)
            y -= 8.5f + profile.gap
        }

        // Cabecera comercial.
        rectangle(left, pageHeight - 19f, width, 2.5f, accent)
        // Captured so the header items all align to the same top. The logo is scaled to fit within
        // 140 by 39 points, keeping its aspect ratio: a 400 by 100 image scales by min(0.35, 0.39)
        // = 0.35, giving 140 by 35.
        val headerTop = y
        logo?.let { image ->
            val maxHeight = 39f
            val scale = minOf(140f / image.width, maxHeight / image.height)
            operations += { stream ->
                stream.drawImage(image, left, headerTop - image.height * scale, image.width * scale, image.height * scale)
            }
        } ?: text("OFERTA COMERCIAL", left, headerTop - 18f, 10f, true, accent)
        text("PRESUPUESTO", right, headerTop - 21f, 22f, true, ink, true)
        text("Nº $number", right, headerTop - 37f, 10f, true, accent, true)
        // The header uses a fixed 45 points whether or not a logo is present.
        y -= 45f + profile.gap

        // The three date labels share a 34-point band, one column per third of the width.
        rectangle(left, y, width, 34f, pale)
        listOf(
            "SALIDA" to data.optString("departure_date"),
            "REGRESO" to data.optString("return_date"),
            "VÁLIDO HASTA" to data.optString("validity_date")
        ).forEachIndexed { index, (label, value) ->
            val x = left + 10f + index * width / 3f
            text(label, x, y - 11f, 8.5f, color = muted)
            text(date(value), x, y - 26f, 10f, true)
        }
        y -= 34f + profile.gap

        val gap = 20f
        val columnWidth = (width - gap) / 2f
        val nameSize = profile.size + 0.5f

        // Lines are only collected here, not drawn, so both parties can later be drawn from the
        // same y. Blank values are skipped, and a label is added only when its value is non-blank.
        fun party(
            name: String,
            taxId: String,
            address: String = "",
            contact: String = "",
            email: String = "",
            phone: String = ""
        ): List<Line> {
            val lines = mutableListOf<Line>()
            fun add(value: String, strong: Boolean = false, size: Float = profile.size, color: Color = ink) {
                if (value.isBlank()) return
                wrap(value, columnWidth, size, strong).forEach { lines += Line(it, size, strong, color) }
            }
            add(name, strong = true, size = nameSize)
            if (taxId.isNotBlank()) add("NIF/CIF: $taxId")
            add(address)
            if (contact.isNotBlank()) add("A/A: $contact")
            add(email, color = muted)
            if (phone.isNotBlank()) add("Tel.: $phone", color = muted)
            return lines
        }

        // Moves only its own cursor, leaving y alone, and returns where this column ended.
        fun drawParty(lines: List<Line>, x: Float): Float {
            var at = y
            lines.forEach { line ->
                text(line.value, x, at - line.size, line.size, line.strong, line.color ?: ink)
                at -= line.size * 1.18f
            }
            return at
        }

        val issuer = party(companyName, companyTaxId)
        val customer = party(
            data.optString("customer_name"), data.optString("customer_tax_id"),
            data.optString("customer_address"), data.optString("customer_contact_name"),
            data.optString("customer_email"), data.optString("customer_phone")
        )
        text("EMPRESA", left, y - 8.5f, 8.5f, true, accent)
        text("CLIENTE", left + columnWidth + gap, y - 8.5f, 8.5f, true, accent)
        y -= 14f
        val afterIssuer = drawParty(issuer, left)
        val afterCustomer = drawParty(customer, left + columnWidth + gap)
        // Lower points have smaller y, so minOf continues below the taller column.
        y = minOf(afterIssuer, afterCustomer) - profile.gap

        rule(y)
        y -= profile.gap
        paragraph(data.optString("title").ifBlank { "Servicio de transporte" }, profile.size + 2f, true)
        val from = data.optString("origin").trim()
        val to = data.optString("destination").trim()
        // Only the side that is present is shown. Both sides give a combined route, and neither
        // side gives no line.
        if (from.isNotEmpty() || to.isNotEmpty()) {
            val route = when {
                from.isEmpty() -> "Destino: $to"
                to.isEmpty() -> "Origen: $from"
                else -> "Recorrido: $from -> $to"
            }
            paragraph(route, color = muted)
        }
        y -= profile.gap

        // Tabla de conceptos e importes.
        section("PROPUESTA ECONÓMICA")
        rectangle(left, y, width, 19f, ink)
        text("CONCEPTO", left + 8f, y - 13f, 8.5f, true, Color.WHITE)
        text("IMPORTE TOTAL", right - 8f, y - 13f, 8.5f, true, Color.WHITE, true)
        y -= 25f

        // La columna de importes se ensancha hasta el importe más ancho.
        var maximumAmount = 0f
        // The amount column is at least 112 points wide, or 20 more than the widest line total: a
        // widest total of 100 gives 120. It must stay under half the content width.
        for (index in 0 until amounts.length()) {
            maximumAmount = maxOf(maximumAmount, measure(money(amounts.getJSONObject(index).getLong("total_cents")), profile.size, true))
        }
        val amountColumn = maxOf(112f, maximumAmount + 20f)
        require(amountColumn < width / 2f) { "El importe es demasiado ancho para el formato de una página." }

        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val amount = amounts.getJSONObject(index)
            val description = item.getString("description")
            // The description wraps in the space left of the amount column, less 16 points of
            // padding.
            val descriptionLines = wrap(description, width - amountColumn - 16f, profile.size, true)
            val rowTop = y
            descriptionLines.forEach {
                text(it, left + 8f, y - profile.size, profile.size, true)
                y -= profile.leading
            }
            // The amount shares the baseline of the description's first line.
            text(money(amount.getLong("total_cents")), right - 8f, rowTop - profile.size, profile.size, true, ink, true)
            // Any price_mode other than "gross", including a missing one, is labelled as excluding
            // VAT.
            val priceMode = if (item.optString("price_mode", "net") == "gross") "IVA incluido" else "sin IVA"
            val detail = "Cantidad: ${item.getInt("quantity")} · Unitario: ${money(item.getLong("unit_price_cents"))} ($priceMode) · IVA: ${percentage(item.getLong("vat_basis_points"))}"
            paragraph(detail, color = muted, x = left + 8f, available = width - 16f)
            // The discount line appears only for a discount_type other than "none". A percent
            // discount also shows its value, read as basis points. A missing discount_cents shows
            // as 0.
            if (item.optString("discount_type", "none") != "none") {
                val type = if (item.optString("discount_type") == "percent") {
                    " (${percentage(item.optLong("discount_value"))})"
                } else ""
                paragraph(
                    "Descuento$type: ${money(amount.optLong("discount_cents", 0))}",
                    color = muted,
                    x = left + 8f,
                    available = width - 16f
                )
            }
            // A per-line base and VAT breakdown is shown only when there are several items.
            if (items.length() > 1) {
                paragraph(
                    "Base: ${money(amount.getLong("base_cents"))} · IVA: ${money(amount.getLong("tax_cents"))}",
                    color = muted,
                    x = left + 8f,
                    available = width - 16f
                )
            }
            y -= 4f
            rule(y)
            y -= 4f
        }

        rectangle(left, y, width, 39f, pale)
        listOf(
            "BASE IMPONIBLE" to totals.getLong("subtotal_cents"),
            "IVA" to totals.getLong("tax_cents"),
            "TOTAL PRESUPUESTO" to totals.getLong("total_cents")
        ).forEachIndexed { index, (label, value) ->
            val x = left + 9f + index * width / 3f
            val amount = money(value)
            val available = width / 3f - 18f
            // The grand total starts at 14 points and the others at 10.5. Each shrinks by 0.5 down
            // to 8.5; if it still does not fit, layout throws.
            var amountSize = if (index == 2) 14f else 10.5f
            while (measure(amount, amountSize, true) > available && amountSize > 8.5f) amountSize -= 0.5f
            require(measure(amount, amountSize, true) <= available) { "El importe no cabe de forma legible en el PDF." }
            text(label, x, y - 12f, 8.5f, true, if (index == 2) accent else muted)
            text(amount, x, y - 30f, amountSize, true, if (index == 2) accent else ink)
        }
        y -= 39f + profile.gap

        // Itinerary and conditions sections are skipped entirely when blank.
        if (data.optString("itinerary").isNotBlank()) {
            section("ITINERARIO Y SERVICIO")
            paragraph(data.optString("itinerary"))
            y -= profile.gap
        }
        if (data.optString("conditions").isNotBlank()) {
            section("CONDICIONES")
            paragraph(data.optString("conditions"))
            y -= profile.gap
        }

        // The footer uses fixed positions below bottom, so it never affects the fit check.
        rule(43f)
        text("Presupuesto comercial. No es factura ni documento DeCA.", left, 29f, 7.5f, color = muted)
        text("${"Nº $number"} · Página 1 de 1", right, 29f, 7.5f, color = muted, alignRight = true)

        // end is the final cursor, which fit compares against bottom.
        return Layout(operations, y)
    }

    private data class Profile(val size: Float, val gap: Float) {
        val leading: Float get() = size * 1.18f
    }

    /**
     * A null color is drawn as ink by drawParty.
     */
    private data class Line(val value: String, val size: Float, val strong: Boolean = false, val color: Color? = null)

    /**
     * paint replays operations in recording order, so fills recorded before text end up underneath
     * it.
     */
    class Layout(
        private val operations: List<(PDPageContentStream) -> Unit>,
        val end: Float
    ) {
        fun paint(stream: PDPageContentStream) = operations.forEach { it(stream) }
    }
}
