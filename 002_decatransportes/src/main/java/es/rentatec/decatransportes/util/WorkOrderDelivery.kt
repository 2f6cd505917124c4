/*
 * Prepares a generated PDF work order for sending in three ways: as a file list for drag and drop
 * or the clipboard, as a WhatsApp link, or as a raw MIME email message marked as unsent. Each path
 * that touches the file calls validatePdf first, so a missing or non-PDF file fails early with a
 * Spanish message. Header text passes through headerValue to blank out control characters. The
 * attachment name is written twice: as a quoted ASCII fallback and as an extended percent-encoded
 * UTF-8 parameter built by filenameParameter.
 */
package es.rentatec.decatransportes.util

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Base64
import java.util.UUID

object WorkOrderDelivery {

    /**
     * Validation runs when the Transferable is built, not when it is pasted, and the object offers
     * only the file-list flavor, returning a one-element list.
     */
    fun fileTransferable(file: File): Transferable {
        validatePdf(file)
        return object : Transferable {
            override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.javaFileListFlavor
            override fun getTransferData(flavor: DataFlavor): Any {
                if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
                return listOf(file)
            }
        }
    }

    fun whatsAppUrl(phone: String, message: String = ""): String {
        // Keeps only digits, then drops a leading 00, so "0034 600 000 000" and "+34 600 000 000"
        // both become "34600000000".
        val digits = phone.filter(Char::isDigit).removePrefix("00")
        // A blank phone is accepted and opens WhatsApp Web with no recipient, while non-blank text
        // with no digits, such as "abc", is rejected.
        require(phone.isBlank() || digits.isNotEmpty()) {
            "Escribe el teléfono con su prefijo internacional."
        }
        val base = if (digits.isEmpty()) "https://web.whatsapp.com/" else "https://wa.me/$digits"
        if (message.isBlank()) return base
        // With no number, a message needs the /send path, giving web.whatsapp.com/send?text=...;
        // with a number it is wa.me/<digits>?text=....
        val target = if (digits.isEmpty()) "${base}send" else base
        // URLEncoder turns spaces into "+", so they are rewritten as %20; a literal plus is
        // already %2B and is not affected.
        val encoded = URLEncoder.encode(message, Charsets.UTF_8.name()).replace("+", "%20")
        return "$target?text=$encoded"
    }

    fun emailMessage(to: String, subject: String, body: String, attachment: File): ByteArray {
        validatePdf(attachment)
        val pdfBytes = attachment.readBytes()
        val hyphen = '-'
        // Base64 output never contains '-', so this boundary cannot occur inside either encoded
        // part.
        val boundary = "----RentaTec${hyphen}${UUID.randomUUID()}"
        // Wraps base64 lines at 76 characters with CRLF, as MIME bodies require.
        val encoder = Base64.getMimeEncoder(76, "\r\n".toByteArray(Charsets.US_ASCII))
        // Quotes and backslashes would break the quoted name parameter, and a blank name falls
        // back to a default.
        val rawFilename = headerValue(attachment.name)
            .replace('"', '_')
            .replace('\\', '_')
            .ifBlank { "Parte-de-trabajo.pdf" }
        // Plain ASCII fallback of the file name for clients that ignore the extended parameter.
        val asciiFilename = Normalizer.normalize(rawFilename, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .map { if (it.code in 32..126) it else '_' }
            .joinToString("")
        // Split the subject into encoded words of at most 42 UTF-8 bytes each.
        val chunks = mutableListOf<String>()
        // Splitting by code point keeps a multi-byte character such as 'ñ' (2 bytes) whole. Each
        // 42-byte chunk becomes 56 base64 characters, so an encoded word is at most 68 characters.
        var current = ""
        headerValue(subject).codePoints().toArray().forEach { codePoint ->
            val character = String(Character.toChars(codePoint))
            if (current.toByteArray(Charsets.UTF_8).size + character.toByteArray(Charsets.UTF_8).size > 42) {
                chunks += current
                current = ""
            }
            current += character
        }
        // An empty subject produces no chunks and leaves the header as "Subject: ".
        if (current.isNotEmpty()) chunks += current
        // CRLF followed by a space folds the encoded words onto continuation lines of the same
        // header.
        val encodedSubject = chunks.joinToString("\r\n ") { chunk ->
            "=?UTF-8?B?${Base64.getEncoder().encodeToString(chunk.toByteArray(Charsets.UTF_8))}?="
        }

        val message = buildString {
            append("To: ").append(headerValue(to)).append("\r\n")
            append("Subject: ").append(encodedSubject).append("\r\n")
            // Asks mail clients that honour this header to open the message as an editable draft.
            append("X-Unsent: 1\r\n")
            append("MIME-Version: 1.0\r\n")
            append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n")
            append("--").append(boundary).append("\r\n")
            append("Content-Type: text/plain; charset=UTF-8\r\n")
            append("Content-Transfer-Encoding: base64\r\n\r\n")
            append(encoder.encodeToString(body.toByteArray(Charsets.UTF_8))).append("\r\n")
            append("--").append(boundary).append("\r\n")
            // The trailing ";" lets the extended name* form follow on a folded continuation line.
            append("Content-Type: application/pdf; name=\"").append(asciiFilename).append("\";\r\n")
            append(" ").append(filenameParameter(rawFilename, "name")).append("\r\n")
            append("Content-Transfer-Encoding: base64\r\n")
            append("Content-Disposition: attachment; filename=\"").append(asciiFilename).append("\";\r\n")
            append(" ").append(filenameParameter(rawFilename, "filename")).append("\r\n\r\n")
            append(encoder.encodeToString(pdfBytes)).append("\r\n")
            append("--").append(boundary).append("--\r\n")
        }
        return message.toByteArray(Charsets.UTF_8)
    }

    fun validatePdf(file: File) {
        require(file.isFile) { "No se encontró el PDF. Vuelve a abrir el parte de trabajo." }
        // For files shorter than five bytes, readNBytes returns fewer bytes, so the comparison
        // below fails.
        val header = file.inputStream().use { it.readNBytes(5).toString(Charsets.US_ASCII) }
        require(header == "%PDF-") { "El archivo del parte no es un PDF válido. Vuelve a generarlo." }
    }

    // Replaces line breaks and control characters so the value cannot inject extra headers.
    private fun headerValue(value: String): String =
        value.replace(Regex("[\\r\\n\\x00-\\x1F\\x7F]"), " ").trim()

    // Percent-encoded UTF-8 parameter, split into numbered continuations when it gets long.
    private fun filenameParameter(filename: String, name: String): String {
        val allowed = "!#\$&+-.^_`|~"
        val encoded = filename.toByteArray(Charsets.UTF_8).map { byte ->
            val value = byte.toInt() and 0xFF
            val character = value.toChar()
            if (character in 'a'..'z' || character in 'A'..'Z' || character in '0'..'9' || character in allowed) {
                character.toString()
            } else {
                "%%%02X".format(value)
            }
        }
        val chunks = mutableListOf<String>()
        var current = ""
        // Tokens are added whole, so a %XX triple is never split. For example, 25 'ñ' characters
        // are 150 encoded characters, which split into chunks of 60, 60 and 30 and become
        // name*0*=UTF-8''..., name*1*=..., name*2*=....
        encoded.forEach { value ->
            if (current.length + value.length > 60) {
                chunks += current
                current = ""
            }
            current += value
        }
        chunks += current
        return if (chunks.size == 1) "$name*=UTF-8''${chunks.single()}" else {
            chunks.mapIndexed { index, value ->
                "$name*$index*=${if (index == 0) "UTF-8''" else ""}$value"
            }.joinToString(";\r\n ")
        }
    }
}
