/*
 * Builds a Spanish-language school route work sheet as an A4 PDF with PDFBox, and offers a Swing
 * save dialog for picking where it goes. chooseDestination runs a file chooser on the event
 * dispatch thread and returns the chosen file, or null. write checks that the company, route,
 * month and trips belong together, then passes sections, fields and paragraphs to the private
 * Writer, which lays text out from the top and opens new pages as space runs out. Writer.finish
 * must run after all content so the footer page totals are final; only then is the document saved
 * to a temporary file and moved over the target.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.SchoolOccurrence
import es.rentatec.decatransportes.model.SchoolRoute
import java.awt.Color
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font

object SchoolRoutePdf {
    /**
     * Returns null when the dialog is cancelled or the user declines to overwrite. The suggested
     * name uses the month in its yyyy-MM text form, or "programacion" when month is null.
     */
    fun chooseDestination(routeId: Long, month: YearMonth?): File? {
        var selected: File? = null
        // The Runnable writes to the captured selected variable, which stays visible after
        // invokeAndWait returns because that call blocks until the dialog closes.
        val choose = Runnable {
            val chooser = JFileChooser(File(System.getProperty("user.dir")))
            chooser.dialogTitle = "Guardar parte de trabajo escolar"
            chooser.fileFilter = FileNameExtensionFilter("Documento PDF", "pdf")
            val suffix = month?.toString() ?: "programacion"
            chooser.selectedFile = File("Parte-escolar-$routeId-$suffix.pdf")
            if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                val file = chooser.selectedFile
                // Appends .pdf when the extension is missing, ignoring case: "informe" becomes
                // "informe.pdf", while "informe.PDF" is kept as is.
                val output = if (file.extension.equals("pdf", true)) file
                else File(file.parentFile, "${file.name}.pdf")
                // The existence check runs on the name after the extension fix. Answering no
                // leaves selected null.
                if (!output.exists() || JOptionPane.showConfirmDialog(
                        chooser, "El archivo ya existe. ¿Sustituirlo?",
                        "Guardar parte PDF", JOptionPane.YES_NO_OPTION
                    ) == JOptionPane.YES_OPTION
                ) selected = output
            }
        }
        // Calling invokeAndWait from the event dispatch thread itself throws, so on that thread
        // the dialog runs directly.
        if (SwingUtilities.isEventDispatchThread()) choose.run()
        else SwingUtilities.invokeAndWait(choose)
        return selected
    }

    /**
     * Returns the absolute path actually written. A validation failure throws
     * IllegalArgumentException before any PDF work starts.
     */
    fun write(
        target: File,
        companyId: Long,
        companyName: String,
        route: SchoolRoute,
        driverName: String,
        month: YearMonth? = null,
        occurrences: List<SchoolOccurrence> = emptyList()
    ): File {
        require(companyId > 0 && route.id > 0) {
            "No se pudo identificar la empresa o la ruta."
        }
        // A route whose JSON has no company_id passes this check.
        require(
            !route.json.has("company_id") ||
                route.json.optLong("company_id") == companyId
        ) { "La ruta no pertenece a esta empresa." }
        // Trips require a month. A month with an empty list is allowed and produces the "no trips"
        // paragraph.
        require(month != null || occurrences.isEmpty())
        // Each trip must carry this route's id and fall in the given month. A malformed date makes
        // LocalDate.parse throw out of write. An empty list passes.
        require(occurrences.all {
            it.json.optLong("route_id") == route.id &&
                YearMonth.from(java.time.LocalDate.parse(it.date)) == month
        }) { "Los trayectos no corresponden a esta ruta y mes." }
        // use closes the document even if saving or moving fails.
        PDDocument().use { document ->
            val p = Writer(document, companyName, route.name)
            val r = route.json
            p.section(
                if (month == null) "Programación habitual"
                else "Trayectos preparados · ${monthLabel(month)}"
            )
            p.field("Ruta", "${route.name} · #${route.id}${if (route.active) " · Activa" else " · Pausada"}")
            p.field("Empresa", companyName)
            p.field("Periodo de la ruta", "${date(r.optString("start_date"))} - ${date(r.optString("end_date"))}")
            p.field("Cliente / centro", r.optString("client_name").ifBlank { "Sin indicar" })
            // Monthly sheets skip the usual driver and coach, since each trip lists its own.
            if (month == null) {
                p.section("CONDUCTOR Y AUTOCAR HABITUALES")
                if (r.optBoolean("auto_assign")) {
                    p.field("Conductor habitual", driverName.ifBlank { "Pendiente de comprobar" })
                    p.field("Autocar habitual", r.optString("default_vehicle_plate").ifBlank { "Sin asignar" })
                } else {
                    p.paragraph("Conductor y autocar pendientes de asignar por fecha.")
                }
            }
            p.section("RECORRIDO Y HORARIOS")
            p.field("Recorrido de ida", "${r.optString("origin")} -> ${r.optString("destination")}")
            p.field("Paradas previstas", r.optString("intermediate_stops").ifBlank { "Sin paradas intermedias indicadas" })
            val names = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")
            val days = r.optJSONArray("weekdays")
            // Weekdays are stored as 1 to 7 with Monday first. Values outside that range, or
            // non-numeric ones (which optInt reads as 0), are dropped. For example, [1,3,3,9]
            // gives "Lunes, Miércoles".
            p.field("Días de ruta", (0 until (days?.length() ?: 0)).mapNotNull {
                names.getOrNull(days!!.optInt(it) - 1)
            }.distinct().joinToString(", ").ifBlank { "Sin configurar" })
            p.field("Ida", "${r.optString("start_time")} - ${r.optString("end_time")}")
            // A blank return start time means the route has no return leg.
            val returnStart = r.optString("return_start_time")
            p.field(
                "Vuelta",
                if (returnStart.isBlank()) "No configurada"
                else "${r.optString("return_start_time")} - ${r.optString("return_end_time")} · " +
                    "${r.optString("destination")} -> ${r.optString("origin")}"
            )
            p.field("Viajeros previstos", r.optInt("passengers").toString())
            if (month == null) {
                p.paragraph("Programación habitual: consulta el parte del mes para ver las asignaciones, sustituciones y cancelaciones de cada día.")
                val excluded = r.optJSONArray("excluded_dates")
                p.section("Fechas sin ruta")
                // Dates are deduplicated and sorted as strings, which is chronological for
                // yyyy-MM-dd text. Any value that does not parse is printed unchanged.
                p.paragraph((0 until (excluded?.length() ?: 0)).map { excluded!!.optString(it) }
                    .distinct().sorted().joinToString(", ") { date(it) }.ifBlank { "No hay fechas excluidas guardadas." })
            } else {
                p.section("Asignaciones del mes · ${monthLabel(month)}")
                p.paragraph("Incluye solo los trayectos preparados y consultados al exportar. Las fechas futuras sin preparar no figuran como servicios confirmados. No genera ni modifica servicios.")
                if (occurrences.isEmpty()) p.paragraph("No hay trayectos preparados para esta ruta en este mes.")
                // Trips are ordered by date text, then start time, then id, so the output is
                // stable for trips sharing a date and time.
                occurrences.sortedWith(compareBy<SchoolOccurrence> { it.date }
                    .thenBy { it.json.optString("start_time") }.thenBy { it.id }).forEach { row ->
                    val o = row.json
                    // Only the leg value "return" prints as Vuelta. Any other value, including
                    // blank, prints as Ida.
                    p.section("${date(row.date)} · ${if (row.leg == "return") "Vuelta" else "Ida"}")
                    p.field("Horario", "${o.optString("start_time")} - ${o.optString("end_time")}")
                    p.field("Recorrido", "${o.optString("origin")} -> ${o.optString("destination")}")
                    p.field("Conductor", o.optString("driver_name").ifBlank { "Pendiente de asignar" })
                    p.field("Autocar", o.optString("vehicle_plate").ifBlank { "Pendiente de asignar" })
                    // Unknown status codes are printed raw, and a blank status prints as "Sin
                    // confirmar".
                    val status = when (o.optString("status")) {
                        "completed" -> "Finalizado"; "confirmed" -> "Asignado"
                        "in_progress" -> "En curso"; "planned" -> "Pendiente de asignar"
                        "cancelled" -> "Cancelado"; else -> o.optString("status").ifBlank { "Sin confirmar" }
                    }
                    p.field("Estado", "$status${if (o.optBoolean("overridden")) " · Asignación específica para este trayecto" else ""}")
                    if (row.issue.isNotBlank()) p.field("Aviso", row.issue)
                    p.field("Referencia interna", "Trayecto #${row.id}")
                }
            }
            p.section("Control del parte")
            p.field("Exportado", OffsetDateTime.now().format(
                DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm XXX")
            ))
            p.paragraph(
                "Parte de trabajo escolar. No es una hoja DeCA ni una factura. " +
                    "Comprueba la agenda actualizada antes de realizar el servicio."
            )
            // finish must come before save: it closes the last content stream and stamps every
            // page with the final "Página n / total".
            p.finish()
            // absoluteFile gives a relative name like "a.pdf" a non-null parent folder.
            val output = target.absoluteFile
            require(output.parentFile.isDirectory) {
                "La carpeta de destino no está disponible."
            }
            // Save to a temporary file in the same folder, then replace the target
            val temp = Files.createTempFile(
                output.parentFile.toPath(), ".parte-escolar-", ".pdf"
            )
            // If save or move throws, finally removes the partial temporary file. After a
            // successful move, deleteIfExists finds nothing to delete.
            try {
                document.save(temp.toFile())
                // The target is replaced only once the PDF has been fully written.
                // REPLACE_EXISTING allows overwriting the file the user already confirmed.
                Files.move(
                    temp, output.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            } finally {
                Files.deleteIfExists(temp)
            }
            return output
        }
    }

    /**
     * Turns an ISO date into dd/MM/yyyy. Blank or unparseable input is returned unchanged.
     */
    private fun date(value: String): String = try {
        java.time.LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    } catch (_: Throwable) { value }

    /**
     * Spanish month names format in lowercase, so only the first letter is capitalised, for
     * example "marzo" becomes "Marzo".
     */
    private fun monthLabel(value: YearMonth): String {
        val label = value.format(
            DateTimeFormatter.ofPattern("MMMM yyyy", Locale("es", "ES"))
        )
        return label.replaceFirstChar { it.titlecase(Locale("es", "ES")) }
    }

    /**
     * Keeps the open content stream and a cursor y in PDF points measured from the page bottom.
     * Every drawing method lowers y.
     */
    private class Writer(
        val doc: PDDocument,
        val company: String,
        val route: String
    ) {
        val left = 42f
        /**
         * The usable width is A4's width minus 42 points on each side.
         */
        val width = PDRectangle.A4.width - left * 2
        val navy = Color(21, 47, 68)
        val teal = Color(0, 128, 142)
        /**
         * stream is null only after finish, so any drawing call made then fails on the !!
         * operator.
         */
        var stream: PDPageContentStream? = null
        var y = 0f
        init { newPage() }

        // Replaces line breaks, control characters and anything Helvetica cannot encode
        fun text(value: String): String = value
            .replace("→", " -> ").replace("✓", "Sí").replace("\t", " ")
            .map {
                // Each character is test-encoded on its own. Arrows and check marks are replaced
                // beforehand so they are not turned into '?'.
                when {
                    it == '\n' || it == '\r' -> ' '
                    it.code < 32 -> ' '
                    else -> try { PDType1Font.HELVETICA.encode(it.toString()); it } catch (e: Exception) { '?' }
                }
            }.joinToString("")

        fun draw(value: String, x: Float, baseline: Float, size: Float, bold: Boolean = false, color: Color = navy) {
            stream!!.beginText()
            stream!!.setFont(if (bold) PDType1Font.HELVETICA_BOLD else PDType1Font.HELVETICA, size)
            stream!!.setNonStrokingColor(color)
            stream!!.newLineAtOffset(x, baseline)
            stream!!.showText(text(value))
            stream!!.endText()
        }
        /**
         * Wraps character by character, not by word. Glyph widths come in thousandths of the font
         * size, so width × size / 1000 gives points. A line breaks once it would exceed the width
         * minus 16 points. An empty paragraph still yields one empty line.
         */
        fun lines(value: String, size: Float, bold: Boolean = false): List<String> {
            val font = if (bold) PDType1Font.HELVETICA_BOLD else PDType1Font.HELVETICA
            return value.replace("\r", "").split('\n').flatMap { paragraph ->
                val out = mutableListOf<String>()
                var line = ""
                text(paragraph).forEach { ch ->
                    val next = line + ch
                    // The line.isNotEmpty() check means a single character always stays on a line,
                    // even if it is too wide.
                    if (line.isNotEmpty() && font.getStringWidth(next) * size / 1000f > width - 16f) {
                        // The new line starts with the overflowing character, with a leading space
                        // removed.
                        out += line.trimEnd(); line = ch.toString().trimStart()
                    } else line = next
                }
                out + line.trimEnd()
            }
        }
        /**
         * Closes the previous page's stream before opening the next. Each page gets a navy header
         * band from y 750 to the top edge.
         */
        fun newPage() {
            stream?.close()
            val page = PDPage(PDRectangle.A4)
            doc.addPage(page)
            stream = PDPageContentStream(doc, page)
            stream!!.setNonStrokingColor(navy)
            stream!!.addRect(0f, 750f, PDRectangle.A4.width, 92f)
            stream!!.fill()
            draw("PARTE DE TRABAJO", left, 807f, 20f, true, Color.WHITE)
            draw("RUTA ESCOLAR", left, 787f, 11f, true, Color(137, 224, 222))
            // The company and route text wraps to at most two header lines, and any further lines
            // are dropped.
            lines("$company  |  $route".replace("\n", " "), 9f).take(2).forEachIndexed { i, line ->
                draw(line, left, 769f - i * 11f, 9f, color = Color.WHITE)
            }
            // Body text starts below the header band.
            y = 735f
        }
        /**
         * Keeps 50 points free at the bottom, above the footer drawn at y 28.
         */
        fun room(height: Float) { if (y - height < 50f) newPage() }
        fun section(value: String) {
            lines(value, 10f, true).forEach { line ->
                room(44f)
                stream!!.setNonStrokingColor(Color(232, 244, 245))
                stream!!.addRect(left, y - 21f, width, 23f); stream!!.fill()
                draw(line, left + 8f, y - 14f, 10f, true, teal); y -= 26f
            }
            y -= 4f
        }
        fun paragraph(value: String) { lines(value, 10f).forEach { line -> room(14f); draw(line, left + 6f, y, 10f); y -= 14f }; y -= 5f }
        fun field(label: String, value: String) {
            // room(29) keeps the label on the same page as at least the first line of its value.
            room(29f); draw(label.uppercase(), left + 6f, y, 8f, true, teal); y -= 14f
            // A blank value prints as "No indicado".
            lines(value.ifBlank { "No indicado" }, 11f).forEach { room(16f); draw(it, left + 6f, y, 11f, true); y -= 15f }
            y -= 5f
        }
        fun finish() {
            stream?.close(); stream = null
            // Each page is reopened in APPEND mode with compression on and the graphics state
            // reset, so the footer draws on top of the existing content with default settings.
            for (i in 0 until doc.numberOfPages) PDPageContentStream(doc, doc.getPage(i), PDPageContentStream.AppendMode.APPEND, true, true).use { stream = it
                // The page number sits at a fixed x of 462 points.
                draw("RentaTec · Parte escolar", left, 28f, 8f); draw("Página ${i + 1} / ${doc.numberOfPages}", 462f, 28f, 8f) }
            stream = null
        }
    }
}
