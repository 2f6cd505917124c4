/*
 * Packs archived tachograph originals for one account and company into a ZIP, checks such ZIPs and
 * restores them into the archive. create reads each selected original from a TachographArchive and
 * stores it at a path built from its hash and detected type. It then adds a properties manifest, a
 * CSV inventory, a checksum list and a readme, and runs verify on the staged file. verify rebuilds
 * every record and every accompanying document from the original bytes and rejects any ZIP that
 * differs even by one byte. restore copies the package to a private temporary file, verifies that
 * copy and only then feeds the originals back to the archive; importMany and audit collect a
 * failure for each file instead of stopping.
 */
package es.rentatec.decatransportes.tachograph

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.util.Locale
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object TachographPackages {
    /**
     * Limit for the manifest. verify also uses it as the read limit for inventario.csv and
     * SHA256SUMS.txt, so create must never write anything larger.
     */
    private const val MAX_MANIFEST_BYTES = 64 * 1024 * 1024
    /**
     * Upper bound on the whole ZIP file's length. verify and restore check it before opening, and
     * restore checks it again while copying.
     */
    private const val MAX_PACKAGE_BYTES = 2_365_587_456L
    /**
     * Caps the files in an import batch, the hashes in a package and the manifest count; verify
     * allows this many entries plus the fixed ones.
     */
    const val MAX_RECORDS = 10_000
    /**
     * 2 GiB cap on the sum of original sizes, enforced as a running total in both create and
     * verify.
     */
    const val MAX_TOTAL_BYTES = 2_147_483_648L
    /**
     * Only lowercase hex of exactly 64 characters passes, so an uppercase hash is rejected rather
     * than normalized.
     */
    private val HASH = Regex("[a-f0-9]{64}")
    /**
     * Mirrors what originalPath produces: one of three folders, a hash folder and a name of 1–160
     * allowed characters with no slash, so every original sits exactly three levels deep.
     */
    private val PATH = Regex("originales/(conductores|vehiculos|sin-clasificar)/[a-f0-9]{64}/[A-Za-z0-9._ -]{1,160}")
    /**
     * verify requires the ZIP's entry names to be exactly these four plus the declared original
     * paths.
     */
    private val fixedEntries = setOf("manifest.properties", "inventario.csv", "SHA256SUMS.txt", "LEEME.txt")

    /**
     * Drops control characters (including CR, LF and tab) before truncating; e.g. "a\nbc" with max
     * 2 gives "ab".
     */
    private fun clean(value: String, max: Int) = value.filterNot(Char::isISOControl).take(max)
    private fun digest(bytes: ByteArray) = TachographData.sha256(bytes)

    private fun Properties.bytes(): ByteArray = ByteArrayOutputStream().use { output ->
        store(output, "RentaTec - inventario de originales; no certificado de validez")
        output.toByteArray()
    }

    /**
     * Deterministic in sourceName, hash and type, which lets verify recompute the path and reject
     * any package whose entry names were edited.
     */
    private fun originalPath(item: TachoArchiveItem, type: String): String {
        // Backslashes become slashes first so a Windows-style source path also loses its folders;
        // "C:\\in\\A.TGD" gives "A.TGD".
        val rawName = item.sourceName.replace('\\', '/').substringAfterLast('/')
        // Keeps the received extension, with its case, only when it is one of four known ones;
        // "card.TGD" keeps "TGD", while "notes.txt" or a name with no dot gets "ddd".
        val extension = rawName.substringAfterLast('.', "ddd").takeIf {
            it.lowercase(Locale.ROOT) in setOf("ddd", "tgd", "c1b", "v1b")
        } ?: "ddd"
        // Disallowed characters become "_", the result is cut to 100 characters and stripped of
        // edge dots, underscores, dashes and spaces; "Pérez.ddd" gives "P_rez". The longest
        // possible name, 109 characters plus the extension, still fits PATH's 160-character limit.
        val stem = rawName.substringBeforeLast('.', rawName)
            .replace(Regex("[^A-Za-z0-9._ -]"), "_")
            .take(100)
            .trim('.', '_', '-', ' ')
            .ifBlank { "original" }
        // Reserved device names are matched on the part before the first dot, ignoring case, so
        // "nul.backup" becomes "original_nul.backup".
        val safeStem = if (stem.substringBefore('.').uppercase(Locale.ROOT) in setOf(
                "CON", "PRN", "AUX", "NUL",
            ) + (1..9).flatMap { setOf("COM$it", "LPT$it") }
        ) "original_$stem" else stem
        val folder = when (type) {
            "DRIVER_CARD" -> "conductores"
            "VEHICLE_UNIT" -> "vehiculos"
            else -> "sin-clasificar"
        }
        return "originales/$folder/${item.hash}/$safeStem.$extension"
    }

    /**
     * Parses the bytes to classify the original and find its activity range. Bytes that
     * TachographData cannot parse yield an UNRECOGNIZED record instead of an error.
     */
    private fun record(item: TachoArchiveItem, bytes: ByteArray): TachoPackageRecord {
        val overview = try {
            TachographData.read(bytes)
        } catch (e: TachoFormatException) {
            null
        }
        // Stored type and holder must match the parsed original unless the item is marked for
        // recovery; a parsed file with no identity is compared against an empty display name.
        if (overview != null && !item.recoveryNeeded &&
            (item.type != overview.type || item.displayName != (overview.identity?.displayName.orEmpty()))
        ) {
            throw IOException(
                "El titular o tipo del inventario no coincide con el original ${item.hash.take(12)}. " +
                    "Revisa sus metadatos antes de preparar o restaurar una entrega.",
            )
        }
        // Any parsed identity makes it a driver card whatever its type text; vehicle units are
        // recognised only by the prefix of the parsed type.
        val detected = when {
            overview?.identity != null -> "DRIVER_CARD"
            overview?.type?.startsWith("Unidad del vehículo") == true -> "VEHICLE_UNIT"
            else -> "UNRECOGNIZED"
        }
        // First and last interpreted days are the minimum and maximum of the parsed dates; with no
        // parse or no days both become empty strings.
        val dates = overview?.days?.map { it.date }.orEmpty()
        return TachoPackageRecord(item, originalPath(item, detected), bytes.size.toLong(),
            detected, dates.minOrNull()?.toString().orEmpty(), dates.maxOrNull()?.toString().orEmpty())
    }

    /**
     * Imports each file through archive.importFile and counts the outcomes; progress is reported
     * after every attempt, successful or not.
     */
    fun importMany(
        archive: TachographArchive,
        files: List<File>,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): TachoBatchResult {
        // Fails before importing anything when the list is empty or longer than MAX_RECORDS.
        require(files.size in 1..MAX_RECORDS) { "Selecciona entre 1 y $MAX_RECORDS originales por lote." }
        var imported = 0
        var duplicates = 0
        val failures = ArrayList<TachoImportFailure>()
        files.forEachIndexed { index, file ->
            try {
                if (archive.importFile(file).duplicate) duplicates++ else imported++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Name and message are stripped of control characters and truncated before being
                // reported.
                failures += TachoImportFailure(clean(file.name, 160), clean(e.message ?: "No se pudo importar", 300))
            }
            progress(index + 1, files.size)
        }
        return TachoBatchResult(imported, duplicates, failures)
    }

    /**
     * Re-reads every listed original and runs record on it, so metadata that no longer matches the
     * bytes shows up as a failure.
     */
    fun audit(
        archive: TachographArchive,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): TachoAuditResult {
        val existing = archive.list()
        var verified = 0
        val failures = ArrayList<TachoImportFailure>()
        existing.forEachIndexed { index, item ->
            try {
                val bytes = archive.read(item.hash)
                verified++
                record(item, bytes)
            } catch (e: Exception) {
                failures += TachoImportFailure(item.sourceName, clean(e.message ?: "Original no legible", 300))
            }
            progress(index + 1, existing.size)
        }
        // Reports the listed total, the originals read, how many are marked for recovery and the
        // collected failures.
        return TachoAuditResult(
            existing.size,
            verified,
            existing.count(TachoArchiveItem::recoveryNeeded),
            failures,
        )
    }

    /**
     * Crea el paquete en [target] con los originales de [hashes]; un paquete [TachoPackageKind.BACKUP]
     * debe contener todos los originales de la empresa para poder restaurarse.
     */
    fun create(
        archive: TachographArchive,
        hashes: Set<String>,
        target: File,
        kind: TachoPackageKind,
        period: TachoReferencePeriod = TachoReferencePeriod(),
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): TachoPackageReport {
        // Both checks run before the archive is listed or any file is touched.
        require(hashes.isNotEmpty() && hashes.size <= MAX_RECORDS) { "Selecciona entre 1 y $MAX_RECORDS originales." }
        require(hashes.all(HASH::matches)) { "Selección de originales no válida." }
        val indexed = archive.list().associateBy(TachoArchiveItem::hash)
        // Sorting by hash fixes the entry order, so entry.N numbering and the inventory rows are
        // reproducible for the same selection.
        val items = hashes.sorted().map {
            // Every selected hash must still be listed; a stale selection aborts here.
            indexed[it] ?: throw IOException("Un original seleccionado ya no está en este archivo. Actualiza la lista.")
        }
        if (kind == TachoPackageKind.BACKUP) {
            // Unknown hashes already failed above, so this catches a backup that leaves out
            // originals of the company.
            if (hashes != indexed.keys) {
                throw IOException("La copia completa debe incluir todos los originales de esta empresa.")
            }
        }
        require(target.extension.equals("zip", ignoreCase = true)) { "Guarda el paquete con extensión .zip." }
        // Taken once and reused by the manifest and the readme; verify rebuilds the readme from
        // the manifest value, so both must be identical.
        val createdAt = Instant.now().toString()
        var report: TachoPackageReport? = null
        // Everything is written to the staging file handed over by TachographSafeOutput.publish,
        // never directly to target.
        TachographSafeOutput.publish(target) { staging ->
            var totalBytes = 0L
            // The use block must close the ZIP, which writes its central directory, before verify
            // reads the staging file.
            ZipOutputStream(Files.newOutputStream(staging.toPath())).use { zip ->
                val records = items.mapIndexed { index, item ->
                    val bytes = archive.read(item.hash)
                    // The total is checked after each read, so the original that pushes the sum
                    // over 2 GiB aborts the package.
                    totalBytes += bytes.size
                    if (totalBytes > MAX_TOTAL_BYTES) {
                        throw IOException(
                            "El lote supera ${MAX_TOTAL_BYTES / 1_073_741_824} GiB. Divide la entrega; para una " +
                                "copia completa de mayor tamaño utiliza un sistema de respaldo del directorio.",
                        )
                    }
                    // record can throw on a holder or type mismatch, which aborts the whole
                    // package.
                    record(item, bytes).also {
                        zip.writeEntry(it.path, bytes)
                        progress(index + 1, items.size)
                    }
                }
                val result = TachoPackageReport(kind, archive.accountId, archive.companyId, createdAt, records, totalBytes, period)
                val manifest = result.manifest()
                // A manifest over the limit would be unreadable by verify, so it is refused here.
                if (manifest.size > MAX_MANIFEST_BYTES) {
                    throw IOException("El inventario supera el límite seguro.")
                }
                zip.writeEntry("manifest.properties", manifest)
                zip.writeEntry("inventario.csv", result.inventory().toByteArray(Charsets.UTF_8))
                // One line per original, hash then two spaces then path, with a final newline;
                // verify rebuilds this exact text.
                zip.writeEntry(
                    "SHA256SUMS.txt",
                    records.joinToString("\n", postfix = "\n") { "${it.item.hash}  ${it.path}" }
                        .toByteArray(Charsets.UTF_8),
                )
                zip.writeEntry("LEEME.txt", readme(result).toByteArray(Charsets.UTF_8))
            }
            // The returned report is the one verify derives from the written bytes, not the
            // in-memory result.
            report = verify(staging, archive.accountId, archive.companyId)
        }
        // report is only set inside the publish block; if that block never ran, this throws
        // IllegalStateException.
        return checkNotNull(report)
    }

    /**
     * Entries are written with the default method, so ZipFile later finds size and CRC in the
     * central directory, which readEntry requires.
     */
    private fun ZipOutputStream.writeEntry(name: String, bytes: ByteArray) {
        putNextEntry(ZipEntry(name))
        write(bytes)
        closeEntry()
    }

    private fun TachoPackageReport.manifest(): ByteArray = Properties().apply {
        setProperty("format", "rentatec-tachograph-originals")
        setProperty("schema", "1")
        setProperty("kind", kind.name)
        setProperty("account_id", accountId.toString())
        setProperty("company_id", companyId.toString())
        setProperty("created_at", createdAt)
        setProperty("count", records.size.toString())
        setProperty("original_bytes", bytes.toString())
        setProperty("reference_period_from", period.from)
        setProperty("reference_period_until", period.until)
        // verify rejects any package whose three status values differ from these literals.
        setProperty("coverage_status", "NOT_VERIFIED")
        setProperty("signature_verification", "NOT_VERIFIED")
        setProperty("server_sync", "NOT_CONFIGURED")
        // Keys are numbered from 0 in record order; verify reads entry.0 to entry.(count-1) and
        // expects them in this order.
        records.forEachIndexed { index, record ->
            val prefix = "entry.$index."
            setProperty(prefix + "hash", record.item.hash)
            setProperty(prefix + "path", record.path)
            setProperty(prefix + "size", record.size.toString())
            setProperty(prefix + "source_name", record.item.sourceName)
            setProperty(prefix + "archived_at", record.item.archivedAt)
            setProperty(prefix + "source", record.item.source)
            setProperty(prefix + "display_name", record.item.displayName)
            setProperty(prefix + "type", record.item.type)
            setProperty(prefix + "recovery_needed", record.item.recoveryNeeded.toString())
            setProperty(prefix + "detected_type", record.detectedType)
            setProperty(prefix + "first_activity_day", record.firstActivityDay)
            setProperty(prefix + "last_activity_day", record.lastActivityDay)
            setProperty(prefix + "original_download_date", "NOT_VERIFIED")
        }
    }.bytes()

    /**
     * The cell is cleaned and cut to 500 characters. If its first non-space character starts a
     * formula it gets a leading apostrophe, and quotes are doubled; "=SUM(A1)" becomes "'=SUM(A1)"
     * and a"b becomes "a""b".
     */
    private fun csvCell(value: String): String {
        val cleaned = clean(value, 500)
        val escaped = if (cleaned.trimStart().firstOrNull() in listOf('=', '+', '-', '@')) "'$cleaned" else cleaned
        return "\"" + escaped.replace("\"", "\"\"") + "\""
    }

    /**
     * A semicolon-separated sheet with CRLF line ends. verify regenerates it and compares bytes,
     * so changing any header text or column makes existing packages fail verification.
     */
    private fun TachoPackageReport.inventory(): String = buildString {
        // U+FEFF is written as a UTF-8 byte order mark when the string is encoded.
        append('\uFEFF')
        append("Archivo ZIP;Nombre de origen;Tipo detectado;Titular registrado;Archivado en PC UTC;")
        append("Primera actividad interpretada UTC;Última actividad interpretada UTC;Bytes;SHA-256;Firma;Cobertura;Origen\r\n")
        records.forEach { record ->
            append(listOf(
                record.path,
                record.item.sourceName,
                record.detectedType,
                record.item.displayName,
                record.item.archivedAt,
                record.firstActivityDay,
                record.lastActivityDay,
                record.size.toString(),
                record.item.hash,
                "NO VERIFICADA",
                "NO ACREDITADA",
                record.item.source,
            ).joinToString(";", transform = ::csvCell))
            append("\r\n")
        }
    }

    /**
     * The text depends only on report fields, since verify rebuilds it from the manifest and
     * compares bytes. Any wording change invalidates earlier packages, and the encoded text must
     * stay within the 32 KiB read limit in verify.
     */
    private fun readme(report: TachoPackageReport): String {
        val kind = if (report.kind == TachoPackageKind.BACKUP)
            "Copia del archivo local de esta cuenta y empresa"
        else
            "Selección para preparar una entrega documental"
        return """
        RENTATEC · ORIGINALES DE TACÓGRAFO
        Tipo: $kind
        Cuenta: ${report.accountId} · Empresa: ${report.companyId}
        Creación del paquete UTC: ${report.createdAt}
        Originales: ${report.records.size} · Bytes originales: ${report.bytes}
        Periodo de referencia solicitado: ${report.period.from.ifBlank { "No indicado" }} / ${report.period.until.ifBlank { "No indicado" }}

        Los ficheros de originales/ conservan los bytes archivados, sin regenerarlos del resumen.
        Cada original tiene su subcarpeta de huella. El nombre de descarga seguro se conserva;
        nombres inseguros, reservados de Windows o demasiado largos se normalizan. El nombre
        recibido consta en el inventario. No se inventa ni valida la nomenclatura reglamentaria:
        debe contrastarse con el requerimiento antes de la entrega.
        Se han vuelto a leer y contrastado con su SHA-256 antes de publicar este ZIP.
        SHA-256 detecta diferencias respecto del archivo local, NO autentica el origen ni verifica las firmas del tacógrafo.
        Las firmas digitales y la cadena de certificados NO están verificadas por este módulo.
        El periodo de referencia NO filtra los archivos ni acredita que estén todos los días exigidos.
        La fecha de archivo en el PC NO acredita la fecha de la descarga original.
        Las fechas de actividad son solo extremos de días interpretados de tarjetas; no demuestran continuidad.
        Los ficheros de vehículo se conservan sin analizar su estructura completa ni sus firmas.
        Las lecturas directas PC/SC de RentaTec siguen siendo copias de consulta sin actualizar EF Card_Download.
        Debes revisar los originales y el requerimiento antes de entregarlos. Este ZIP no certifica cumplimiento legal.
        El informe CSV y este texto NO sustituyen a los originales solicitados por la autoridad.
        No se ha subido nada al servidor. Este ZIP no está cifrado: contiene datos personales.
        Conserva una copia de seguridad separada del ordenador y limita su acceso al personal autorizado.
        No elimines originales por haber exportado este paquete. No hay borrado automático.
        Una copia creada mientras otro proceso añade archivos representa la selección leída al comenzar.

        Restauración: solo los paquetes BACKUP se restauran desde la herramienta, a la misma cuenta y empresa.
        Se conservan el origen y la fecha de archivo; no se sobreescriben originales ni se declara una nueva descarga.
        Los metadatos recuperables se identifican como pendientes de revisión.
        """.trimIndent() + "\n"
    }

    /**
     * Checks a package against the given account and company and returns the report it describes,
     * throwing at the first mismatch.
     */
    fun verify(file: File, accountId: Long, companyId: Long): TachoPackageReport {
        require(accountId > 0 && companyId > 0)
        // NOFOLLOW_LINKS makes a symbolic link fail the regular-file test; empty or oversized
        // files are rejected before ZipFile opens them.
        if (!(Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                file.length() in 1..MAX_PACKAGE_BYTES)
        ) {
            throw IOException("No es un ZIP regular dentro de los límites admitidos.")
        }
        ZipFile(file).use { zip ->
            val entries = LinkedHashMap<String, ZipEntry>()
            for (entry in zip.entries()) {
                // The count is checked before adding, and put returning a previous entry marks a
                // duplicate name.
                if (entries.size >= MAX_RECORDS + fixedEntries.size || entry.isDirectory ||
                    entries.put(entry.name, entry) != null
                ) {
                    throw IOException("El ZIP contiene entradas duplicadas, directorios o demasiados ficheros.")
                }
                if (entry.name !in fixedEntries && !PATH.matches(entry.name)) {
                    throw IOException("Ruta no permitida dentro del ZIP.")
                }
            }
            val manifestEntry = entries["manifest.properties"]
                ?: throw IOException("El ZIP no es un paquete RentaTec: falta el inventario técnico.")
            // The manifest is read with a size limit and CRC check before Properties parses it.
            val manifest = Properties().apply {
                load(ByteArrayInputStream(zip.readEntry(manifestEntry, MAX_MANIFEST_BYTES)))
            }
            // A missing key fails, but an empty value is accepted here and left to the individual
            // checks.
            fun value(key: String) = manifest.getProperty(key)
                ?: throw IOException("Inventario incompleto: $key.")
            if (!(value("format") == "rentatec-tachograph-originals" && value("schema") == "1")) {
                throw IOException("Formato de paquete no admitido.")
            }
            // valueOf throws for unknown names; that becomes an IOException so callers see one
            // exception type.
            val kind = try {
                TachoPackageKind.valueOf(value("kind"))
            } catch (e: Exception) {
                throw IOException("Tipo de paquete no admitido.")
            }
            // Non-numeric ids become null and therefore count as a mismatch.
            if (!(value("account_id").toLongOrNull() == accountId &&
                    value("company_id").toLongOrNull() == companyId)
            ) {
                throw IOException("Este paquete pertenece a otra cuenta o empresa. No se mezcla con el archivo abierto.")
            }
            if (!(value("signature_verification") == "NOT_VERIFIED" &&
                    value("coverage_status") == "NOT_VERIFIED" &&
                    value("server_sync") == "NOT_CONFIGURED")
            ) {
                throw IOException("El paquete declara estados que este módulo no puede comprobar.")
            }
            // Parsed only to validate; a bad timestamp throws DateTimeParseException rather than
            // IOException.
            Instant.parse(value("created_at"))
            val count = value("count").toIntOrNull()?.takeIf { it in 1..MAX_RECORDS }
                ?: throw IOException("Número de originales no válido.")
            val period = TachoReferencePeriod(
                value("reference_period_from"),
                value("reference_period_until"),
            )

            val declaredHashes = LinkedHashSet<String>()
            val declaredPaths = LinkedHashSet<String>()
            var declaredBytes = 0L
            val records = (0 until count).map { index ->
                val prefix = "entry.$index."
                val hash = value(prefix + "hash")
                val path = value(prefix + "path")
                if (!(HASH.matches(hash) && declaredHashes.add(hash) && PATH.matches(path) && declaredPaths.add(path))) {
                    throw IOException("Identificador o ruta de original inválidos o repetidos.")
                }
                // Zero-byte originals and sizes over 33_554_432 bytes are rejected before the
                // entry is read.
                val size = value(prefix + "size").toLongOrNull()?.takeIf { it in 1..33_554_432L }
                    ?: throw IOException("Tamaño de original no permitido.")
                declaredBytes += size
                // The running total is checked before this original is read, so an oversized
                // manifest fails without reading every entry.
                if (declaredBytes > MAX_TOTAL_BYTES) throw IOException("El contenido supera 2 GiB.")
                val recovery = value(prefix + "recovery_needed").toBooleanStrictOrNull()
                    ?: throw IOException("Estado de metadatos inválido.")
                val archivedAt = value(prefix + "archived_at")
                // An empty archive date is accepted only for records marked for recovery.
                if (archivedAt.isNotEmpty()) {
                    Instant.parse(archivedAt)
                } else if (!recovery) {
                    throw IOException("Falta la fecha de archivo.")
                }
                // Text fields are cleaned with the same limits used elsewhere; hash and archivedAt
                // were already validated and are kept as-is.
                val item = TachoArchiveItem(
                    hash,
                    sourceName = clean(value(prefix + "source_name"), 160),
                    archivedAt = archivedAt,
                    source = clean(value(prefix + "source"), 220),
                    displayName = clean(value(prefix + "display_name"), 160),
                    type = clean(value(prefix + "type"), 100),
                    recoveryNeeded = recovery,
                )
                val entry = entries[path] ?: throw IOException("Falta un original incluido en el inventario.")
                // The read limit equals the size cap, and the digest must equal the declared hash
                // before anything is interpreted.
                val bytes = zip.readEntry(entry, 33_554_432)
                if (!(bytes.size.toLong() == size && digest(bytes) == hash)) {
                    throw IOException("La huella o el tamaño de un original no coincide. No se restaura.")
                }
                // Rebuilding the record also runs its holder and type check. The declared path,
                // type and activity days must equal what the bytes yield.
                val expected = record(item, bytes)
                if (!(path == expected.path &&
                        value(prefix + "detected_type") == expected.detectedType &&
                        value(prefix + "first_activity_day") == expected.firstActivityDay &&
                        value(prefix + "last_activity_day") == expected.lastActivityDay &&
                        value(prefix + "original_download_date") == "NOT_VERIFIED")
                ) {
                    throw IOException("Los metadatos interpretados no corresponden a los bytes del original.")
                }
                expected
            }
            // The ZIP may hold no undeclared originals and must hold all four fixed entries; the
            // declared byte total must match the per-entry sum.
            if (!(entries.keys == (declaredPaths + fixedEntries) &&
                    value("original_bytes").toLongOrNull() == declaredBytes)
            ) {
                throw IOException("Inventario y contenido del ZIP no coinciden.")
            }
            // The raw created_at text is kept so the regenerated readme matches the stored one.
            val report = TachoPackageReport(kind, accountId, companyId, value("created_at"),
                records, declaredBytes, period)
            val expectedInventory = report.inventory().toByteArray(Charsets.UTF_8)
            val expectedSums = records.joinToString("\n", postfix = "\n") { "${it.item.hash}  ${it.path}" }
                .toByteArray(Charsets.UTF_8)
            // Each accompanying document must equal, byte for byte, what the verified records
            // produce.
            if (!(
                    zip.readEntry(entries.getValue("inventario.csv"), MAX_MANIFEST_BYTES).contentEquals(
                        expectedInventory) &&
                        zip.readEntry(entries.getValue("SHA256SUMS.txt"), MAX_MANIFEST_BYTES).contentEquals(expectedSums) &&
                        zip.readEntry(entries.getValue("LEEME.txt"), 32 * 1024).contentEquals(
                            readme(report).toByteArray(Charsets.UTF_8))
                    )
            ) {
                throw IOException("Los documentos de acompañamiento del paquete han cambiado.")
            }
            return report
        }
    }

    /**
     * Rejects entries of unknown or excessive declared size. It reads one byte past the limit to
     * detect streams longer than declared, then checks length and CRC32 against the directory;
     * with max 10, an 11-byte stream fails.
     */
    private fun ZipFile.readEntry(entry: ZipEntry, max: Int): ByteArray {
        if (entry.size < 0 || entry.size > max) throw IOException("Entrada ZIP demasiado grande o de tamaño desconocido.")
        val bytes = getInputStream(entry).use { it.readNBytes(max + 1) }
        if (bytes.size > max || bytes.size.toLong() != entry.size) throw IOException("Entrada ZIP truncada o sobredimensionada.")
        if (CRC32().apply { update(bytes) }.value != entry.crc) throw IOException("El control CRC del ZIP no coincide.")
        return bytes
    }

    /**
     * Restores a verified BACKUP package into the archive and counts new, duplicate and
     * recovery-pending originals.
     */
    fun restore(
        archive: TachographArchive,
        file: File,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): TachoRestoreResult {
        if (!(Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                file.length() in 1..MAX_PACKAGE_BYTES)
        ) {
            throw IOException("Selecciona una copia ZIP regular dentro del límite de tamaño.")
        }
        var imported = 0
        var duplicates = 0
        var recoveryPending = 0
        // Working from a private copy means the bytes verified are the bytes restored, even if the
        // source file changes; on POSIX stores only the owner may read it.
        val temporary = Files.createTempFile("rentatec-restore-", ".zip")
        try {
            if (Files.getFileStore(temporary).supportsFileAttributeView("posix")) {
                Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rw-------"))
            }
            Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { input ->
                Files.newOutputStream(temporary).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var readTotal = 0L
                    // The copy is counted as it goes, so a file that grows past the limit after
                    // the initial length check is still rejected.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        readTotal += read
                        if (readTotal > MAX_PACKAGE_BYTES) throw IOException("La copia creció por encima del límite.")
                        output.write(buffer, 0, read)
                    }
                }
            }
            val report = verify(temporary.toFile(), archive.accountId, archive.companyId)
            // Delivery packages verify fine but are refused here; only BACKUP packages restore.
            if (report.kind != TachoPackageKind.BACKUP) {
                throw IOException("La restauración requiere una copia completa BACKUP, no un paquete de entrega documental.")
            }
            val existing = archive.list().associateBy(TachoArchiveItem::hash)
            // Reads every original that is already archived before any restoreOriginal call, so an
            // exception from those reads stops the restore with nothing written.
            report.records.filter { it.item.hash in existing }.forEach { archive.read(it.item.hash) }
            ZipFile(temporary.toFile()).use { zip ->
                report.records.forEachIndexed { index, record ->
                    zip.getEntry(record.path)!!.let { entry ->
                        val bytes = zip.readEntry(entry, 33_554_432)
                        val restore = archive.restoreOriginal(bytes, record.item)
                        if (restore.duplicate) duplicates++ else imported++
                        if (restore.item.recoveryNeeded) recoveryPending++
                        progress(index + 1, report.records.size)
                    }
                }
            }
            return TachoRestoreResult(imported, duplicates, recoveryPending)
        } catch (exception: Exception) {
            // Only non-duplicate imports count here. When some already landed, the error is
            // wrapped with a notice that they are kept; otherwise the original exception
            // propagates.
            if (imported > 0) {
                throw IOException(
                    "Se restauraron $imported originales antes del error; se conservan. No se ha borrado ni sobrescrito nada. " +
                        "Corrige la causa y repite: los duplicados no se añaden otra vez. ${exception.message}",
                    exception,
                )
            }
            throw exception
        } finally {
            // The temporary copy is removed whether the restore succeeded or failed.
            Files.deleteIfExists(temporary)
        }
    }
}
