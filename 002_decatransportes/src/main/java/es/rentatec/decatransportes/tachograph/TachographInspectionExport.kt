/*
 * Builds an inspection delivery from selected archived tachograph originals. Each original is
 * checked against its parsed contents and against a strict C_/V_ file name, then sorted into a
 * driver batch or a vehicle batch. Each batch becomes one uncompressed ZIP in a hidden staging
 * folder beside the destination, and every ZIP is read back and checked by SHA-256 and CRC. A text
 * report is then written, all files are flushed to disk, and the staging folder is moved to the
 * destination. Cancellation comes from the thread's interrupt flag, and the finally block removes
 * the staging folder if that move never happened.
 */
package es.rentatec.decatransportes.tachograph

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Prepara contenedores ZIP para la sede electrónica.
 *
 * Conserva bit a bit cada original, exige nombres C_/V_ con país y fecha y separa los contenedores
 * por conductores y vehículos. No realiza la presentación en la sede.
 */
object TachographInspectionExport {
    /**
     * Upper bound for the per-ZIP limit; createBounded rejects any larger maxZipBytes.
     */
    const val MAX_ZIP_BYTES = 10_000_000L
    /**
     * STRICT resolving rejects impossible dates such as day 31 in a 30-day month; it needs the
     * pattern to use uuuu rather than yyyy.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("uuuuMMdd_HHmm")
        .withResolverStyle(ResolverStyle.STRICT)
    /**
     * Groups are kind, card number or plate, country and the YYYYMMDD_HHMM stamp. matchEntire is
     * used, so the whole stem must fit. IGNORE_CASE also accepts a lower-case "c_", which is why
     * the kind is upper-cased before it is compared.
     */
    private val fileName = Regex(
        "([CV])_([A-Za-z0-9 -]{1,40})_([A-Za-z]{1,3})_([0-9]{8}_[0-9]{4})",
        RegexOption.IGNORE_CASE
    )

    /**
     * hash is the archive key and name is the ZIP entry name. size is checked again when the bytes
     * are re-read for writing.
     */
    private data class Original(
        val hash: String,
        val name: String,
        val group: String,
        val size: Int
    )

    /**
     * Uses isInterrupted, which leaves the flag set, so every later check and any blocking call
     * still see the cancellation.
     */
    private fun cancelled() {
        if (Thread.currentThread().isInterrupted) {
            throw CancellationException("Exportación cancelada")
        }
    }

    fun create(
        archive: TachographArchive,
        hashes: Set<String>,
        targetDirectory: File,
        progress: (Int, Int) -> Unit = { _, _ -> }
    ): TachoInspectionReport {
        return createBounded(
            archive, hashes, targetDirectory, MAX_ZIP_BYTES, progress
        )
    }

    /**
     * Same as create, but the limit can be lowered to 256 bytes.
     */
    internal fun createBounded(
        archive: TachographArchive,
        hashes: Set<String>,
        targetDirectory: File,
        maxZipBytes: Long,
        progress: (Int, Int) -> Unit = { _, _ -> }
    ): TachoInspectionReport {
        require(maxZipBytes in 256..MAX_ZIP_BYTES)
        require(hashes.size in 1..10_000) { "Selecciona originales para la entrega." }
        // normalize removes ".." segments, so the parent lookup and the startsWith check below
        // work on the real target path.
        val destination = targetDirectory.toPath().toAbsolutePath().normalize()
        val parent = destination.parent ?: throw IOException("Selecciona una carpeta de destino.")
        // Walks every ancestor of the parent up to the root. The destination itself is covered by
        // the NOFOLLOW_LINKS exists check below.
        var probe: Path? = parent
        while (probe != null) {
            require(!Files.isSymbolicLink(probe)) {
                "El destino no puede estar dentro de un enlace simbólico."
            }
            probe = probe.parent
        }
        // Even a dangling link at the destination counts as existing, so an earlier delivery is
        // never replaced.
        require(Files.isDirectory(parent) &&
            !Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            "Elige una carpeta nueva dentro de un destino existente; no se sobrescribe una entrega."
        }
        // La entrega debe quedar fuera del directorio interno del archivo.
        require(!destination.startsWith(archive.directory.toPath().toAbsolutePath().normalize())) {
            "Guarda la entrega fuera del archivo interno."
        }
        // Lets each selected hash be looked up directly; a selected hash that is not in the
        // archive fails below.
        val inventory = archive.list().associateBy { it.hash }
        val originals = mutableListOf<Original>()
        var totalOriginalBytes = 0L
        // Sorting fixes the order of entries in the ZIPs and of lines in the report, whatever the
        // Set's iteration order.
        for (hash in hashes.sorted()) {
            cancelled()
            val item = inventory[hash] ?: throw IOException(
                "El original seleccionado ya no está en esta empresa."
            )
            require(!item.recoveryNeeded) {
                "${item.sourceName}: recupera los metadatos antes de preparar la entrega."
            }
            val bytes = archive.read(hash)
            totalOriginalBytes += bytes.size.toLong()
            require(totalOriginalBytes <= 2_147_483_648L) {
                "La selección supera 1 GiB; prepara varios lotes."
            }
            val parsed = TachographData.read(bytes)
            // Any parsed identity makes it a driver card, whatever its type text.
            val group = when {
                parsed.identity != null -> "C"
                parsed.type.startsWith("Unidad del vehículo") -> "V"
                else -> throw IOException("${item.sourceName}: tipo de original no reconocido.")
            }
            // For originals without an identity, orEmpty makes the comparison require an empty
            // stored display name.
            val persistedIdentity = item.type == parsed.type &&
                item.displayName == parsed.identity?.displayName.orEmpty()
            require(persistedIdentity) { "${item.sourceName}: los metadatos no coinciden con el original." }
            // Separators are refused so the name cannot become a nested path inside the ZIP.
            require(!item.sourceName.contains('/') && !item.sourceName.contains('\\')) {
                "Nombre de origen no válido."
            }
            // A name without a dot yields the empty default, which is not in the allowed set.
            val extension = item.sourceName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            require(extension in setOf("tgd", "ddd", "c1b", "v1b")) {
                "Extensión de origen no reconocida."
            }
            // Only the last extension is dropped. For example, "V_ABC123_E_YYYYMMDD_HHMM.ddd"
            // gives an entry named "V_ABC123_E_YYYYMMDD_HHMM.TGD".
            val exactStem = item.sourceName.substringBeforeLast('.')
            val match = fileName.matchEntire(exactStem) ?: throw IOException(
                "${item.sourceName}: falta un nombre C_tarjeta_país_YYYYMMDD_HHMM o " +
                    "V_matrícula_país_YYYYMMDD_HHMM. Obtén el nombre de la descarga original; " +
                    "no uses la fecha de importación."
            )
            require(match.groupValues[1].uppercase(Locale.ROOT) == group) {
                "${item.sourceName}: el nombre no coincide con el tipo de original."
            }
            // Valida la fecha y hora del nombre; lanza si no es una fecha real.
            LocalDateTime.parse(match.groupValues[4], dateFormat)
            // identity is non-null here, because group "C" is chosen only when it is.
            if (group == "C") {
                require(
                    match.groupValues[2].length == 16 &&
                        match.groupValues[2] == parsed.identity!!.number
                ) {
                    "${item.sourceName}: el número del nombre no coincide con la tarjeta."
                }
            }
            // The entry name always ends in ".TGD"; only the name changes, never the bytes.
            originals += Original(hash, "$exactStem.TGD", if (group == "C") "conductores" else "vehiculos", bytes.size)
        }
        // Un solo ZIP por tipo; nunca se renombra ningún original para componer lotes.
        val batches = listOf("conductores", "vehiculos").mapNotNull { group ->
            val all = originals.filter { it.group == group }
            // takeIf drops an empty group, so mapNotNull yields zero, one or two batches, each
            // checked before anything is written.
            all.takeIf { it.isNotEmpty() }?.also { current ->
                val names = mutableSetOf<String>()
                // Starts from the 22-byte end-of-central-directory record, with no archive
                // comment.
                var streamed = 22L
                current.forEach { original ->
                    require(names.add(original.name.lowercase(Locale.ROOT))) {
                        "Hay dos originales de $group con el nombre ${original.name}. La sede admite un solo ZIP por tipo y no se renombra ningún original; revisa la selección o consulta la sede."
                    }
                    // Adds each entry's estimated size, so the limit is enforced before any file
                    // is created.
                    streamed += archiveEntryCost(original)
                    require(streamed <= maxZipBytes) {
                        "La selección de $group supera el límite de ${
                            if (maxZipBytes == MAX_ZIP_BYTES) "10 MB" else "$maxZipBytes bytes"
                        } por ZIP de la sede. Selecciona un periodo o requerimiento menor, obtén descargas originales por periodos menores o consulta la sede; no se corta ni omite ningún original."
                    }
                }
            }
        }
        // Staging in the same parent keeps the final move on one filesystem.
        val staged = Files.createTempDirectory(parent, ".rentatec-entrega-")
        try {
            val manifest = mutableListOf<String>()
            var processed = 0
            batches.forEach { entry ->
                cancelled()
                // The ZIP is named after its group, so each name is unique.
                val zipName = "${entry.first().group}.zip"
                val output = staged.resolve(zipName).toFile()
                ZipOutputStream(output.outputStream(), Charsets.UTF_8).use { zip ->
                    entry.forEach { original ->
                        cancelled()
                        val bytes = archive.read(original.hash)
                        check(bytes.size == original.size)
                        val checksum = CRC32().also { it.update(bytes) }.value
                        // STORED entries need size, compressedSize and crc set before
                        // putNextEntry, or ZipOutputStream throws.
                        val item = ZipEntry(original.name).apply {
                            method = ZipEntry.STORED
                            size = bytes.size.toLong()
                            compressedSize = size
                            crc = checksum
                            // A fixed timestamp keeps the ZIP bytes independent of export time, as
                            // the report states.
                            setTimeLocal(LocalDateTime.of(2000, 1, 1, 0, 0))
                        }
                        zip.putNextEntry(item)
                        zip.write(bytes)
                        zip.closeEntry()
                        // The counter runs across both batches. For example, 3 drivers and 2
                        // vehicles report 1/5 up to 5/5.
                        progress(++processed, originals.size)
                    }
                }
                // Compares the real file length, not just the earlier estimate.
                require(output.length() <= maxZipBytes) { "El ZIP supera el límite permitido; no se ha publicado la entrega." }
                ZipFile(output, Charsets.UTF_8).use { read ->
                    val items = read.entries().asSequence().toList()
                    // Entries are read back in write order, so zipping them pairs each entry with
                    // its own original.
                    check(items.size == entry.size)
                    items.zip(entry).forEach { (item, original) ->
                        check(!item.isDirectory && item.name == original.name && item.size == original.size.toLong())
                        val restoredBytes = read.getInputStream(item).use {
                            // Reads at most that many bytes; anything cut off fails the hash
                            // comparison.
                            it.readNBytes(33_554_433)
                        }
                        check(TachographData.sha256(restoredBytes) == original.hash) {
                            "La copia ZIP no coincide con su original."
                        }
                        check(CRC32().also { it.update(restoredBytes) }.value == item.crc) {
                            "CRC del ZIP incorrecto."
                        }
                    }
                }
                // manifest indexes line up with batches, which the report loop relies on.
                manifest += zipName
            }
            val report = staged.resolve("INFORME_NO_ADJUNTAR_EN_ZIP.txt").toFile()
            report.writeText(
                buildString {
                    appendLine("RentaTec - preparación de contenedores para la sede española")
                    appendLine("Cuenta ${archive.accountId}; empresa ${archive.companyId}; originales: ${originals.size}")
                    appendLine("Adjuntar los ZIP individuales; no comprimir esta carpeta completa.")
                    appendLine("Los ZIP contienen únicamente TGDs originales en raíz, separados por conductores/vehículos.")
                    appendLine("Si se cambió la extensión a TGD, los bytes del archivo permanecen idénticos.")
                    appendLine("La fecha interna del contenedor ZIP no acredita la fecha de descarga.")
                    appendLine("Firmas criptográficas: NO VERIFICADAS. Cobertura del requerimiento: NO VERIFICADA.")
                    appendLine("Esta preparación no acredita cumplimiento ni realiza presentación en la sede.")
                    appendLine("Comprueba todos los conductores, vehículos y fechas requeridos y conserva el justificante de presentación.")
                    appendLine("SHA-256 de originales:")
                    // Writes one line per original: hash, ZIP name and entry name.
                    batches.forEachIndexed { batchIndex, batch ->
                        batch.forEach { appendLine("${it.hash}  ${manifest[batchIndex]} : ${it.name}") }
                    }
                },
                Charsets.UTF_8
            )
            // Forces each staged file's contents to disk before the folder is published.
            Files.list(staged).use { summaries ->
                summaries.forEach { path ->
                    FileChannel.open(path, StandardOpenOption.WRITE).use { file -> file.force(true) }
                }
            }
            cancelled()
            // Without REPLACE_EXISTING, the move fails if the destination appeared after the
            // earlier check.
            Files.move(staged, destination)
            return TachoInspectionReport(destination.toFile(), manifest.map { destination.resolve(it).toFile() }, originals.size)
        } finally {
            // After a successful move the staging path no longer exists. Otherwise only its direct
            // files are deleted, which is all it ever holds.
            if (Files.exists(staged, LinkOption.NOFOLLOW_LINKS)) {
                Files.list(staged).use { summaries ->
                    summaries.forEach { Files.deleteIfExists(it) }
                }
                Files.deleteIfExists(staged)
            }
        }
    }

    /**
     * Counts a 30-byte local header plus the name, a 46-byte central header plus the name again,
     * and the raw data. For example, a 40-byte name with 1000 bytes costs 30+80+46+1000=1156.
     */
    private fun archiveEntryCost(original: Original): Long =
        30L + original.name.toByteArray(Charsets.UTF_8).size * 2 + 46L + original.size
}
