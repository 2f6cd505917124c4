/*
 * Saves, opens and hands over files on the desktop. It downloads PDFs over HTTPS, writes
 * work-order PDF bytes, draws QR codes as PNGs, writes .eml drafts, and opens links, files and
 * folders through java.awt.Desktop. Every save goes to the Downloads folder in the user's home.
 * uniqueFile picks a name that does not exist there yet, so earlier files are kept. User-supplied
 * names are reduced to letters, digits, dot, underscore and dash before use. Failures that are
 * checked raise exceptions whose Spanish messages are meant for the user.
 */
package es.rentatec.decatransportes.util

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import javax.imageio.ImageIO
import kotlin.text.Charsets

object DesktopFiles {

    fun openUrl(url: String) {
        // A blank URL is ignored. When browsing is unsupported the call also returns silently,
        // unlike openWhatsApp, which throws.
        if (url.isBlank()) return
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    }

    fun downloadAndOpenPdf(url: String, suggestedName: String): File {
        // Only HTTPS URLs are accepted; anything else fails with IllegalArgumentException before
        // any connection is opened.
        require(url.startsWith("https://")) { "La URL del PDF no es segura." }
        val downloads = downloadsFolder()
        // Every character outside A-Z, a-z, 0-9, dot, underscore and dash becomes an underscore,
        // e.g. "Factura 3/24" becomes "Factura_3_24".
        val safeName = suggestedName.replace(Regex("""[^A-Za-z0-9._-]"""), "_")
        val outputName = if (safeName.endsWith(".pdf", ignoreCase = true)) {
            safeName
        } else {
            "$safeName.pdf"
        }
        val output = uniqueFile(downloads, outputName)

        val connection = URL(url).openConnection() as HttpURLConnection
        // Timeouts are in milliseconds: 15 s to connect and 60 s between reads.
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("User-Agent", "RentaTec-Windows/1")
        try {
            // Reading responseCode sends the request. Any status outside 200-299 throws before
            // FileOutputStream creates the output file.
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IllegalStateException("No se pudo descargar el PDF (HTTP $status).")
            }
            connection.inputStream.use { input ->
                FileOutputStream(output).use { stream ->
                    input.copyTo(stream)
                }
            }
        } finally {
            // The connection is released whether the copy succeeded or threw.
            connection.disconnect()
        }

        // The file is handed to its default application only when Desktop is available; the path
        // is returned either way.
        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().open(output)
        }
        return output
    }

    fun saveServiceWorkOrder(bytes: ByteArray, reference: String): File {
        // Copying at most five bytes lets an array shorter than five reach the require below
        // instead of failing inside copyOfRange.
        val signature = bytes.copyOfRange(0, minOf(bytes.size, 5)).toString(Charsets.US_ASCII)
        // Content must start with the PDF header "%PDF-"; anything else is rejected before a file
        // is created.
        require(bytes.size >= 5 && signature == "%PDF-") {
            "No se ha recibido un PDF válido."
        }
        // The reference is cleaned like other names, cut to 80 characters and replaced by
        // "servicio" when empty, so "" gives Parte-trabajo-servicio.pdf.
        val safeReference = reference
            .replace(Regex("""[^A-Za-z0-9._-]"""), "_")
            .take(80)
            .ifBlank { "servicio" }
        val output = uniqueFile(downloadsFolder(), "Parte-trabajo-$safeReference.pdf")
        // If writing fails, the partly written file is removed before the error is rethrown.
        try {
            output.writeBytes(bytes)
            return output
        } catch (failure: Exception) {
            output.delete()
            throw failure
        }
    }

    fun saveQrPng(url: String, suggestedName: String): File {
        require(url.startsWith("https://")) { "La URL del QR no es segura." }
        val safeName = suggestedName.replace(Regex("""[^A-Za-z0-9._-]"""), "_")
        val outputName = if (safeName.endsWith(".png", ignoreCase = true)) {
            safeName
        } else {
            "$safeName.png"
        }
        val output = uniqueFile(downloadsFolder(), outputName)
        // ZXing fills a matrix requested at 900 by 900. The image takes the matrix's own size,
        // with each set cell drawn as a black pixel and each clear cell as white.
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 900, 900)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                image.setRGB(x, y, if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }
        // ImageIO.write returns false when no PNG writer is found, and check turns that into an
        // IllegalStateException.
        check(ImageIO.write(image, "png", output)) { "No se pudo guardar el QR como PNG." }
        return output
    }

    fun openFile(file: File) {
        // A missing file fails with IllegalArgumentException; a platform that cannot open files
        // fails with IllegalStateException through error.
        require(file.exists()) { "No se encontró el archivo: ${file.name}" }
        if (
            Desktop.isDesktopSupported() &&
            Desktop.getDesktop().isSupported(Desktop.Action.OPEN)
        ) {
            Desktop.getDesktop().open(file)
        } else {
            error("No hay una aplicación disponible para abrir este archivo. Puedes adjuntar el PDF desde Descargas.")
        }
    }

    fun copyFileToClipboard(file: File) {
        // The clipboard owner is null, so no notice arrives when other content later replaces the
        // file.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(
            WorkOrderDelivery.fileTransferable(file),
            null,
        )
    }

    fun openWhatsApp(phone: String, message: String, attachment: File? = null) {
        // The attachment is copied before the browser check, so the clipboard holds the file even
        // when the link then cannot be opened.
        attachment?.let(::copyFileToClipboard)
        val link = WorkOrderDelivery.whatsAppUrl(phone, message)
        check(
            Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
        ) {
            "No se pudo abrir WhatsApp. Abre tu chat y adjunta el PDF desde Descargas."
        }
        Desktop.getDesktop().browse(URI(link))
    }

    fun openEmailDraftWithAttachment(
        to: String,
        subject: String,
        body: String,
        attachment: File,
    ): File {
        val message = WorkOrderDelivery.emailMessage(to, subject, body, attachment)
        val output = uniqueFile(
            downloadsFolder(),
            "Correo-${attachment.nameWithoutExtension}.eml",
        )
        // A failed write deletes the partial .eml and rethrows the original error.
        try {
            output.writeBytes(message)
        } catch (failure: Exception) {
            output.delete()
            throw failure
        }
        // Once saved, the draft is kept even if opening it fails. The error is wrapped so its
        // message tells the user which PDF to attach by hand.
        try {
            openFile(output)
            return output
        } catch (failure: Exception) {
            throw IllegalStateException(
                "El correo con el PDF se ha guardado en Descargas, pero no se pudo abrir. " +
                    "Adjunta ${attachment.name} en un correo nuevo.",
                failure,
            )
        }
    }

    fun revealFile(file: File) {
        require(file.exists()) { "No se encontró el archivo." }
        // os.name is lowercased and defaults to empty, so an unknown system takes the
        // folder-opening branch.
        val system = System.getProperty("os.name", "").lowercase()
        if (system.contains("win")) {
            // On Windows, Explorer's /select switch opens the folder with the file highlighted.
            // The process is started but not awaited.
            ProcessBuilder("explorer.exe", "/select,${file.absolutePath}").start()
        } else {
            openFile(file.parentFile)
        }
    }

    /**
     * Creates home/Downloads when it is missing and returns it either way.
     */
    private fun downloadsFolder(): File {
        val folder = File(System.getProperty("user.home"), "Downloads")
        folder.mkdirs()
        return folder
    }

    /**
     * Returns the first name not yet present, without creating the file. With report.pdf and
     * report-2.pdf taken, it tries report-2.pdf and then returns report-3.pdf. A name without a
     * dot gets a plain suffix, e.g. notes-2, and only the last dot splits off the extension, so
     * a.b.pdf gives a.b-2.pdf.
     */
    private fun uniqueFile(folder: File, fileName: String): File {
        val first = File(folder, fileName)
        if (!first.exists()) return first

        val base = fileName.substringBeforeLast('.', fileName)
        val extension = fileName.substringAfterLast('.', "")
        var index = 2
        while (true) {
            val candidateName = if (extension.isBlank()) "$base-$index" else "$base-$index.$extension"
            val candidate = File(folder, candidateName)
            if (!candidate.exists()) return candidate
            index += 1
        }
    }
}
