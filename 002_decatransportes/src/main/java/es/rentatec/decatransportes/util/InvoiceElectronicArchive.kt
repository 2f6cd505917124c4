/*
 * Keeps each invoice's electronic files in a per-company, per-invoice folder under root, with
 * archive.json as the index that records names and SHA-256 hashes. Mutating calls follow one path:
 * they resolve the folder, read the index, write the new file through a temporary file and a move,
 * append an entry, then save the index. status re-hashes every stored signed version, and signing,
 * renewal and presentation all go through it first, so a changed file blocks them. The
 * synchronized methods share the instance lock; exports copy files out only to destinations
 * outside root.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.FaceGuardContracts
import es.rentatec.decatransportes.model.PassengerInvoice
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local store of each issued invoice's electronic files, per company and invoice: the
 * Facturae original as first generated (never rewritten), every signed version with its SHA-256,
 * the manual presentation receipts and any FACe response that could not be recorded on the
 * server. Signatures and receipts are only added, never replaced.
 */
class InvoiceElectronicArchive(
    private val root: Path = Path.of(System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec", "facturae"),
) {
    /**
     * Receipt extensions accepted by presentation, matched after lowercasing, so "PDF" passes too.
     */
    private val receiptTypes = setOf("pdf", "xml", "csv")

    /**
     * Both ids must be positive. The folder is created on every call, so even a read such as
     * status leaves an empty invoice folder behind.
     */
    private fun folder(companyId: Long, invoiceId: Long): Path {
        require(companyId > 0 && invoiceId > 0) { "Factura no válida." }
        return root.resolve("company-$companyId").resolve("invoice-$invoiceId").also { Files.createDirectories(it) }
    }

    /**
     * A missing archive.json reads as an empty object, so a new folder shows no signatures,
     * presentations or responses.
     */
    private fun index(folder: Path): JSONObject =
        folder.resolve("archive.json").takeIf(Files::isRegularFile)?.let { JSONObject(Files.readString(it)) } ?: JSONObject()

    /**
     * Writes to a temporary file in the target's own folder, so the later move stays on one file
     * system.
     */
    private fun write(target: Path, bytes: ByteArray) {
        val temporary = Files.createTempFile(target.parent, ".archivo-", ".tmp")
        try {
            Files.write(temporary, bytes)
            try {
                // An atomic move means readers see the old file or the new one, never a partly
                // written one. Where the file system cannot move atomically, a plain replacing
                // move is used instead.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary file is gone and nothing happens; after a
            // failure this removes the leftover.
            Files.deleteIfExists(temporary)
        }
    }

    private fun save(folder: Path, index: JSONObject) = write(folder.resolve("archive.json"), index.toString(2).toByteArray())

    /**
     * A missing array is put into the index before it is returned, so appending to it changes the
     * same object that save later writes.
     */
    private fun JSONObject.list(name: String): JSONArray = optJSONArray(name) ?: JSONArray().also { put(name, it) }

    /** The stored Facturae original; made from the invoice the first time it is asked for. */
    @Synchronized
    fun unsigned(companyId: Long, invoice: PassengerInvoice): File {
        val folder = folder(companyId, invoice.id)
        val file = folder.resolve("facturae.xml")
        // The original is generated and validated only once. Later calls reuse the stored bytes
        // even if the invoice data has changed since.
        if (!Files.isRegularFile(file)) {
            val xml = FacturaeExporter.unsignedBytes(invoice)
            FacturaeXml.validate(xml)
            write(file, xml)
            save(folder, index(folder).put("unsigned_sha256", FaceGuardContracts.hash(xml)).put("generated_at", Instant.now().toString()))
        }
        val index = index(folder)
        // The stored bytes must still match the hash recorded when they were written, otherwise
        // nothing is returned for signing or export.
        require(FaceGuardContracts.hash(Files.readAllBytes(file)) == index.optString("unsigned_sha256")) {
            "El Facturae guardado en este equipo ha cambiado; no se firma ni se presenta."
        }
        return file.toFile()
    }

    /**
     * Signatures oldest first and presentations; the stored original is compared with what the
     * invoice gives today (operation date, fiscal QR) and a signed file that changed is refused.
     */
    @Synchronized
    fun status(companyId: Long, invoice: PassengerInvoice): ElectronicInvoiceArchiveStatus {
        val folder = folder(companyId, invoice.id)
        val index = index(folder)
        val signatures = index.list("signatures").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.map {
                val file = folder.resolve(it.getString("file"))
                // Every signed version is re-hashed on each status call, so one missing or edited
                // file makes status, and everything that calls it, fail.
                require(Files.isRegularFile(file) && FaceGuardContracts.hash(Files.readAllBytes(file)) == it.getString("sha256")) {
                    "Una versión firmada guardada en este equipo ha cambiado o falta."
                }
                ElectronicSignatureVersion(
                    file.toFile(), it.getString("sha256"), it.getString("signed_at"), it.getString("recorded_at"),
                    it.optString("reason"), it.optString("certificate_sha256"),
                )
            }
        }
        val presentations = index.list("presentations").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.map {
                ManualInvoicePresentation(
                    folder.resolve(it.getString("file")).toFile(), it.getString("sha256"), it.getString("presented_on"),
                    it.getString("reference"), it.getString("registered_at"), it.getString("signed_sha256"),
                )
            }
        }
        val stored = folder.resolve("facturae.xml").takeIf(Files::isRegularFile)?.let { String(Files.readAllBytes(it), Charsets.UTF_8) }
        // If the invoice can no longer be exported, current is null and both warnings below stay
        // false.
        val current = stored?.let { runCatching { String(FacturaeExporter.unsignedBytes(invoice), Charsets.UTF_8) }.getOrNull() }
        // Uses the first OperationDate element. If neither XML has one, both sides are null and no
        // mismatch is reported.
        fun operationDate(xml: String) = Regex("<OperationDate>([^<]*)</OperationDate>").find(xml)?.groupValues?.get(1)
        return ElectronicInvoiceArchiveStatus(
            signatures = signatures,
            presentations = presentations,
            operationDateMismatch = stored != null && current != null && operationDate(stored) != operationDate(current),
            fiscalQrMissing = stored != null && current != null && QR_MARK in current && QR_MARK !in stored,
        )
    }

    /** The first signed version; an existing one is kept and returned instead of signing again. */
    @Synchronized
    fun signed(companyId: Long, invoice: PassengerInvoice, sign: (ByteArray) -> ByteArray): File =
        status(companyId, invoice).currentSignature?.file ?: addSignature(companyId, invoice, "", sign)

    /** A new signed version of the same original; the earlier ones and their receipts stay. */
    @Synchronized
    fun renewSignature(companyId: Long, invoice: PassengerInvoice, reason: String, previousSha256: String, sign: (ByteArray) -> ByteArray): File {
        require(reason.trim().length in 5..500) { "Indica el motivo de la nueva firma (entre 5 y 500 caracteres)." }
        // The caller passes the hash of the signature it saw. If another signature was added
        // since, the hashes differ and the renewal is refused.
        require(status(companyId, invoice).currentSignature?.sha256 == previousSha256) {
            "La firma vigente ha cambiado mientras preparabas la nueva versión. Revisa las versiones guardadas."
        }
        return addSignature(companyId, invoice, reason.trim(), sign)
    }

    /**
     * Checks run in order: status verifies the stored signatures and the two warnings, unsigned
     * re-checks the original, and only then is sign called and its output verified.
     */
    private fun addSignature(companyId: Long, invoice: PassengerInvoice, reason: String, sign: (ByteArray) -> ByteArray): File {
        val state = status(companyId, invoice)
        require(!state.operationDateMismatch && !state.fiscalQrMissing) { "Revisa el archivo anterior antes de firmarlo." }
        val signed = sign(Files.readAllBytes(unsigned(companyId, invoice).toPath()))
        val check = FacturaeSigner.verify(signed)
        require(check.valid) { "La firma generada no se ha podido verificar." }
        val folder = folder(companyId, invoice.id)
        val index = index(folder)
        val signatures = index.list("signatures")
        // Names are numbered from the current count: with two entries already listed, the new file
        // is "firmada-3.xsig".
        val name = "firmada-${signatures.length() + 1}.xsig"
        write(folder.resolve(name), signed)
        // Truncated to whole seconds. signed_at and recorded_at get the same value, and signed_at
        // is later parsed by Instant.parse in presentation.
        val now = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()
        signatures.put(
            JSONObject().put("file", name).put("sha256", FaceGuardContracts.hash(signed)).put("signed_at", now)
                .put("recorded_at", now).put("reason", reason).put("certificate_sha256", check.certificateSha256),
        )
        save(folder, index)
        return folder.resolve(name).toFile()
    }

    /** Keeps a copy of the receipt the portal gave for the presentation of one signed version. */
    @Synchronized
    fun presentation(
        companyId: Long,
        invoice: PassengerInvoice,
        receipt: File,
        presentedOn: LocalDate,
        reference: String,
        signedSha256: String,
    ): ManualInvoicePresentation {
        val extension = receipt.extension.lowercase()
        // The limit is 10 × 1024 × 1024 = 10,485,760 bytes, and an empty file is refused.
        require(extension in receiptTypes && receipt.isFile && receipt.length() in 1..10L * 1024 * 1024) {
            "El justificante debe ser un PDF, XML o CSV de hasta 10 MB."
        }
        require(reference.trim().length in 1..200) { "Indica la referencia del registro." }
        val state = status(companyId, invoice)
        val version = state.signatures.firstOrNull { it.sha256 == signedSha256 }
            ?: throw IllegalArgumentException("Selecciona la versión firmada que presentaste.")
        // The signing instant is turned into a Madrid calendar date. For example, 23:30 UTC in
        // summer (UTC+2) falls on the next day, so a presentation on the UTC date is refused as
        // earlier than the signature.
        val signedOn = Instant.parse(version.signedAt).atZone(java.time.ZoneId.of("Europe/Madrid")).toLocalDate()
        require(!presentedOn.isBefore(signedOn) && !presentedOn.isAfter(LocalDate.now(java.time.ZoneId.of("Europe/Madrid")))) {
            "La fecha de presentación no puede ser anterior a la firma ni posterior a hoy."
        }
        val bytes = receipt.readBytes()
        val folder = folder(companyId, invoice.id)
        val index = index(folder)
        val presentations = index.list("presentations")
        // The receipt keeps its lowercased extension, and the number counts earlier receipts: the
        // first one is "justificante-1.pdf".
        val name = "justificante-${presentations.length() + 1}.$extension"
        write(folder.resolve(name), bytes)
        val item = ManualInvoicePresentation(
            folder.resolve(name).toFile(), FaceGuardContracts.hash(bytes), presentedOn.toString(), reference.trim(),
            Instant.now().toString(), signedSha256,
        )
        presentations.put(
            JSONObject().put("file", name).put("sha256", item.sha256).put("presented_on", item.presentedOn)
                .put("reference", item.reference).put("registered_at", item.registeredAt).put("signed_sha256", signedSha256),
        )
        save(folder, index)
        return item
    }

    /** A FACe response kept here because the server could not record it. */
    @Synchronized
    fun preserveFaceResponse(companyId: Long, invoice: PassengerInvoice, signedSha256: String, response: ByteArray) {
        // Responses are only appended and are kept per signed version through signed_sha256, so
        // the same version can hold several.
        val folder = folder(companyId, invoice.id)
        val index = index(folder)
        val responses = index.list("face_responses")
        val name = "respuesta-face-${responses.length() + 1}.xml"
        write(folder.resolve(name), response)
        responses.put(JSONObject().put("file", name).put("signed_sha256", signedSha256).put("sha256", FaceGuardContracts.hash(response)))
        save(folder, index)
    }

    /**
     * Returns each preserved FACe response in stored order with its signed version's hash, reading
     * the bytes from disk on every call.
     */
    @Synchronized
    fun faceRecoveryEvidence(companyId: Long, invoice: PassengerInvoice): List<FaceRecoveryEvidence> {
        val folder = folder(companyId, invoice.id)
        val responses = index(folder).list("face_responses")
        return (0 until responses.length()).map { responses.getJSONObject(it) }.map {
            FaceRecoveryEvidence(it.getString("signed_sha256"), Files.readAllBytes(folder.resolve(it.getString("file"))))
        }
    }

    /** Copies leave the archive: a destination inside it is refused. */
    fun requireExternalDestination(target: File) {
        // Both paths are made absolute and normalized, so a target reached through ".." into root
        // is refused. Path.startsWith compares whole name elements, so a sibling folder whose name
        // merely begins like root's is allowed.
        val base = root.toAbsolutePath().normalize()
        require(!target.toPath().toAbsolutePath().normalize().startsWith(base)) {
            "Elige una carpeta fuera del archivo interno de facturas."
        }
    }

    /**
     * The copy is read back and compared byte for byte after the write, and the target file is
     * returned.
     */
    private fun copyOut(source: File, target: File): File {
        requireExternalDestination(target)
        val bytes = source.readBytes()
        write(target.toPath().toAbsolutePath(), bytes)
        require(target.readBytes().contentEquals(bytes)) { "No se ha podido comprobar la copia de la factura." }
        return target
    }

    /**
     * Takes the invoice before companyId, the reverse of the other calls, and exports the checked
     * original from unsigned.
     */
    fun exportUnsigned(invoice: PassengerInvoice, companyId: Long, target: File): File = copyOut(unsigned(companyId, invoice), target)

    /** A blank hash exports the current signed version. */
    fun exportSignature(companyId: Long, invoiceId: Long, sha256: String, target: File): File {
        val versions = statusOf(companyId, invoiceId).signatures
        // Signatures are appended in order and status lists them that way, so a blank hash picks
        // the last one written.
        val version = if (sha256.isBlank()) versions.lastOrNull() else versions.firstOrNull { it.sha256 == sha256 }
        return copyOut(requireNotNull(version) { "Firma primero esta factura." }.file, target)
    }

    fun exportSignatureVersion(companyId: Long, invoiceId: Long, index: Int, version: ElectronicSignatureVersion, target: File): File {
        // index is the position in the stored list. A position with no entry gives null, which
        // fails the require before the !! is reached.
        val stored = statusOf(companyId, invoiceId).signatures.getOrNull(index)
        require(stored?.sha256 == version.sha256) { "La versión firmada no coincide con la guardada." }
        return copyOut(stored!!.file, target)
    }

    /** A .zip with the original, every signed version, the receipts and a SHA-256 list of them. */
    fun exportBundle(companyId: Long, invoiceId: Long, target: File): File {
        // The destination is checked first, so a refused target never causes the folder to be read
        // or the zip to be built.
        requireExternalDestination(target)
        val folder = folder(companyId, invoiceId)
        val state = statusOf(companyId, invoiceId)
        val files = listOfNotNull(folder.resolve("facturae.xml").toFile().takeIf { it.isFile }) +
            state.signatures.map { it.file } + state.presentations.map { it.file }
        require(files.isNotEmpty()) { "Todavía no hay archivos de esta factura." }
        val buffer = java.io.ByteArrayOutputStream()
        ZipOutputStream(buffer).use { zip ->
            files.forEach { zip.putNextEntry(ZipEntry(it.name)); zip.write(it.readBytes()); zip.closeEntry() }
            zip.putNextEntry(ZipEntry("SHA256SUMS.txt"))
            // Each line is "hash  name" with two spaces, the layout that sha256sum checks.
            zip.write(files.joinToString("") { "${FaceGuardContracts.hash(it.readBytes())}  ${it.name}\n" }.toByteArray())
            zip.closeEntry()
        }
        // The whole zip is built in memory and then written in a single temp-file-and-move step.
        write(target.toPath().toAbsolutePath(), buffer.toByteArray())
        return target
    }

    // The export calls name the invoice by id; the stored versions are read without the invoice's fields.
    private fun statusOf(companyId: Long, invoiceId: Long) = status(companyId, PassengerInvoice(invoiceId))

    private companion object {
        // fiscalQrMissing is set when this text appears in today's export but not in the stored
        // original.
        const val QR_MARK = "VERI*FACTU - QR tributario"
    }
}
