/*
 * Builds and draws the tax verification QR mark for a passenger invoice. The mark functions return
 * a mark only when the invoice holds a stored generation record whose environment and provenance
 * match and which agrees with the invoice's issuer, number, date and total. candidateMark then
 * passes those invoice fields to url, which validates them and builds the query string. draw
 * encodes that URL with ZXing into a PDFBox content stream inside a white quiet zone, between a
 * caption and a legend, and returns the y-coordinate below it for further layout.
 */
package es.rentatec.decatransportes.util

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import es.rentatec.decatransportes.model.PassengerInvoice
import java.awt.Color
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font

/** Marca de prueba si el modo de pruebas fiscal está activo o la factura procede de la simulación AEAT. */
fun isFiscalTestInvoice(invoice: PassengerInvoice): Boolean =
    FiscalTestRuntime.enabled ||
        (invoice.verifactuGeneration?.environment == "preproduction" &&
            invoice.verifactuGeneration?.provenance == "aeat")

object VerifactuQr {
    enum class Environment(val origin: String) {
        PREPRODUCTION("https://prewww2.aeat.es"),
        PRODUCTION("https://www2.agenciatributaria.gob.es")
    }

    private val issueDateFormat = DateTimeFormatter.ofPattern("dd-MM-uuuu")
    // Whole-string match of three shapes: eight digits plus a letter; X, Y, Z, K, L or M, then
    // seven digits and a letter; or a listed letter, seven digits and a final digit or A-J.
    private val nifFormat = Regex("(?:[0-9]{8}[A-Z]|[XYZKLM][0-9]{7}[A-Z]|[ABCDEFGHJNPQRSUVW][0-9]{7}[0-9A-J])")

    class Mark(
        val url: String,
        val environment: Environment
    )

    /** Sólo devuelve marcas derivadas de una entrega real. */
    fun productionMark(invoice: PassengerInvoice): Mark? = markFromGeneration(invoice)

    /** Producción sólo si proviene de la entrega real guardada junto con esta factura. */
    fun markFromGeneration(invoice: PassengerInvoice): Mark? =
        persistedMark(invoice, "production", Environment.PRODUCTION)

    /** Entorno de pruebas sólo si proviene de la simulación AEAT guardada junto con esta factura. */
    fun preproductionMark(invoice: PassengerInvoice): Mark? =
        persistedMark(invoice, "preproduction", Environment.PREPRODUCTION)

    private fun persistedMark(
        invoice: PassengerInvoice,
        expectedEnvironment: String,
        environment: Environment
    ): Mark? {
        val generation = invoice.verifactuGeneration ?: return null
        // A missing record, or one from another environment or provenance, yields null and no
        // mark, whereas a matching record that disagrees with the invoice fails with
        // IllegalArgumentException.
        if (generation.environment != expectedEnvironment || generation.provenance != "aeat") return null
        require(
            generation.issuerTaxId == invoice.issuerTaxId &&
                generation.invoiceNumber == invoice.invoiceNumber &&
                generation.issueDate == invoice.issueDate &&
                generation.totalAmount.toBigDecimal().compareTo(BigDecimal.valueOf(invoice.totalAmount)) == 0 &&
                generation.recordId > 0 &&
                generation.chainSequence > 0 &&
                Regex("[A-Fa-f0-9]{64}").matches(generation.recordHash)
        ) { "El registro fiscal no coincide con los datos de esta factura." }
        return candidateMark(invoice, environment)
    }

    fun candidateMark(invoice: PassengerInvoice, environment: Environment): Mark = Mark(
        url(
            issuerNif = invoice.issuerTaxId,
            fullInvoiceNumber = invoice.invoiceNumber,
            issueDate = LocalDate.parse(invoice.issueDate),
            total = BigDecimal.valueOf(invoice.totalAmount),
            environment = environment
        ),
        environment
    )

    fun url(
        issuerNif: String,
        fullInvoiceNumber: String,
        issueDate: LocalDate,
        total: BigDecimal,
        environment: Environment
    ): String {
        require(nifFormat.matches(issuerNif)) { "El NIF del emisor no tiene el formato admitido para el QR tributario." }
        // Code points 32..126 limit the number to printable ASCII, so accented letters or tabs are
        // rejected.
        require(
            fullInvoiceNumber.isNotBlank() &&
                fullInvoiceNumber.length <= 60 &&
                fullInvoiceNumber.all { it.code in 32..126 }
        ) { "La numeración debe tener entre 1 y 60 caracteres ASCII imprimibles." }
        require(!issueDate.isBefore(LocalDate.of(2024, 1, 1))) { "La fecha no pertenece al intervalo admitido para el QR tributario." }
        // UNNECESSARY rounding only rescales: 12.5 becomes 12.50, while 12.345 would need
        // rounding, throws ArithmeticException and is reported as IllegalArgumentException.
        val amount = try {
            total.setScale(2, RoundingMode.UNNECESSARY)
        } catch (_: ArithmeticException) {
            throw IllegalArgumentException("El total del QR debe coincidir con la factura y tener como máximo dos decimales.")
        }
        // The bound is 10^12, so at most twelve integer digits; negative totals pass.
        require(amount.abs() < BigDecimal("1000000000000")) { "El total excede los 12 dígitos enteros admitidos." }
        val parameters = listOf(
            "nif" to issuerNif,
            "numserie" to fullInvoiceNumber,
            "fecha" to issueDate.format(issueDateFormat),
            "importe" to amount.toPlainString()
        )
        return environment.origin + "/wlpl/TIKE-CONT/ValidarQR?" +
            parameters.joinToString("&") { "${it.first}=${it.second.urlEncode()}" }
    }

    const val SYMBOL_MM = 35f
    const val QUIET_ZONE_MM = 6f
    const val CAPTION = "QR tributario:"
    const val LEGEND = "VERI*FACTU"
    // There are 72 points per inch and 25.4 mm per inch, so the 35 mm symbol is about 99.2 pt wide
    // and the 6 mm quiet zone about 17 pt.
    private const val MM_TO_PT = 72f / 25.4f

    /** Dibuja el símbolo con su zona libre y devuelve la coordenada vertical bajo la leyenda. */
    fun draw(stream: PDPageContentStream, mark: Mark, centerX: Float, top: Float): Float {
        // ZXing's raw encoder returns the module matrix with no margin, so the quiet zone is added
        // separately below.
        val code = Encoder.encode(mark.url, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val matrix = code.matrix
        val side = SYMBOL_MM * MM_TO_PT
        val quiet = QUIET_ZONE_MM * MM_TO_PT
        val left = centerX - side / 2f
        val symbolTop = top - 15f - quiet
        val bottom = symbolTop - side

        stream.saveGraphicsState()
        stream.setNonStrokingColor(Color.WHITE)
        // The white square extends the symbol by the quiet zone on every side and is filled before
        // any black modules, so they paint over it.
        stream.addRect(left - quiet, bottom - quiet, side + quiet * 2f, side + quiet * 2f)
        stream.fill()
        drawCentered(stream, centerX, CAPTION, top)
        stream.setNonStrokingColor(Color.BLACK)

        val module = side / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix[x, y].toInt() == 1) {
                // PDF y grows upward, so matrix row y is placed (y+1) modules below symbolTop;
                // every square joins one path that is filled once at the end.
                stream.addRect(left + x * module, symbolTop - (y + 1) * module, module, module)
            }
        }
        stream.fill()
        drawCentered(
            stream,
            centerX,
            if (mark.environment == Environment.PREPRODUCTION) "VERI*FACTU - ENTORNO DE PRUEBAS" else LEGEND,
            bottom - quiet - 14f
        )
        stream.restoreGraphicsState()
        return bottom - quiet - 36f
    }

    // URLEncoder uses form encoding, turning spaces into +, so they are rewritten as %20; a
    // literal + was already %2B and is unaffected.
    private fun String.urlEncode(): String = URLEncoder.encode(this, StandardCharsets.UTF_8).replace("+", "%20")

    private fun drawCentered(stream: PDPageContentStream, centerX: Float, value: String, baseline: Float) {
        val font = PDType1Font.HELVETICA_BOLD
        val size = 12f
        stream.beginText()
        stream.setFont(font, size)
        stream.setNonStrokingColor(Color.BLACK)
        // Type 1 widths are in thousandths of the font size: a width of 1000 at size 12 is 12 pt,
        // so the text starts 6 pt left of centerX.
        stream.newLineAtOffset(centerX - font.getStringWidth(value) / 1000f * size / 2f, baseline)
        stream.showText(value)
        stream.endText()
    }
}
