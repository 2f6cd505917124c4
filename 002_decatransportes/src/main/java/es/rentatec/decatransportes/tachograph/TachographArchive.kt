/*
 * Keeps tachograph originals in a per-account, per-company directory, each stored under its own
 * SHA-256 hex digest with a `.properties` sidecar holding its metadata. `importFile` checks and
 * reads a user file, parses it with `TachographData.read`, and hands it to `save`. `save` and
 * `restoreOriginal` write atomically through a temporary file, and `list` rebuilds the inventory
 * from the sidecars. `read` and `export` re-hash the stored bytes before returning or copying
 * them. Every writer and `list` go through `locked`, which joins a process-wide lock map with an
 * OS file lock on `.archive.lock`.
 */
package es.rentatec.decatransportes.tachograph

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.use

class TachographArchive(
    val accountId: Long,
    val companyId: Long,
    root: File = File(System.getProperty("user.home"), ".rentatec/tachograph"),
) {
    init {
        require(accountId > 0 && companyId > 0) { "Se necesita cuenta y empresa válidas para abrir el archivo de tacógrafo." }
    }

    /**
     * For example, accountId 7 and companyId 3 give `<root>/account-7/company-3`.
     */
    val directory = File(root, "account-$accountId/company-$companyId")

    /**
     * Ancestors are checked for symbolic links both before and after the directories are created,
     * so a link found at either point aborts. Permissions are then tightened on the company
     * directory and its account-level parent only, not on the root.
     */
    private fun prepare() {
        rejectLinkedParents()
        Files.createDirectories(directory.toPath())
        rejectLinkedParents()
        restrict(directory.parentFile, true)
        restrict(directory, true)
    }

    /**
     * Walks from the normalized absolute path up to the filesystem root. A path that does not
     * exist yet is not a link, so a directory still to be created passes.
     */
    private fun rejectLinkedParents() {
        var path: Path? = directory.toPath().toAbsolutePath().normalize()
        while (path != null) {
            if (Files.isSymbolicLink(path)) throw IOException("El archivo de tacógrafo no puede estar dentro de un enlace simbólico.")
            path = path.parent
        }
    }

    /**
     * Inside this function `directory` is the Boolean parameter, not the class property. On stores
     * without the POSIX view this does nothing.
     */
    private fun restrict(file: File, directory: Boolean = false) {
        val path = file.toPath()
        if (Files.getFileStore(path).supportsFileAttributeView("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(if (directory) "rwx------" else "rw-------"))
        }
    }

    /**
     * Two layers of locking. The map entry serializes threads of this JVM across all instances
     * that resolve to the same canonical directory. The channel lock serializes separate
     * processes. `prepare` runs first so that `canonicalPath` sees the real directory. A block
     * must not call another `locked` method, because a second channel lock on the same file from
     * the same JVM fails.
     */
    private fun <T> locked(block: () -> T): T {
        prepare()
        val key = directory.canonicalPath
        val gate = locks.computeIfAbsent(key) { ReentrantLock() }
        return gate.withLock {
            val lockPath = File(directory, ".archive.lock").toPath()
            // Refusing a linked lock file here, and opening with NOFOLLOW_LINKS, keeps the lock
            // from landing on a file outside the archive.
            if (Files.isSymbolicLink(lockPath)) throw IOException("Fichero de bloqueo no seguro.")
            FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { channel ->
                channel.lock().use { block() }
            }
        }
    }

    /**
     * The temporary file sits in the target directory, so the move stays within one file store.
     * `force(true)` puts the bytes on disk before the rename publishes them. The fallback move has
     * no REPLACE_EXISTING, so it fails if the target already exists. After a successful move the
     * `finally` delete finds nothing to remove, and after a failure it removes the partial file.
     */
    private fun atomic(target: File, bytes: ByteArray) {
        val temporary = Files.createTempFile(directory.toPath(), ".writing-", ".tmp")
        try {
            restrict(temporary.toFile())
            FileChannel.open(temporary, StandardOpenOption.WRITE).use {
                val buffer = ByteBuffer.wrap(bytes)
                // A single FileChannel write may take fewer bytes than remain, hence the loop.
                while (buffer.hasRemaining()) it.write(buffer)
                it.force(true)
            }
            try {
                Files.move(temporary, target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                // El sistema de ficheros no admite movimiento atómico.
                Files.move(temporary, target.toPath())
            }
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * The extension is compared in lower case, so `CARD.DDD` is accepted and `report.pdf` is
     * rejected. The parsed overview supplies the display name and type stored in the sidecar.
     */
    fun importFile(file: File): ArchiveResult {
        val extension = file.extension.lowercase()
        if (extension !in extensions) throw TachoFormatException("Selecciona un archivo original .DDD, .TGD, .C1B o .V1B, no un PDF, ZIP o Excel.")
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) throw IOException("Selecciona un archivo regular, no una carpeta ni un enlace.")
        val bytes = boundedRead(file)
        val overview = TachographData.read(bytes)
        return save(bytes, file.name, "Archivo importado · fecha de descarga original no acreditada", overview)
    }

    /**
     * The limit is 33,554,432 bytes. One extra byte is requested, so a file that grew after
     * `length()` yields 33,554,433 bytes and is rejected. A file emptied in between is rejected
     * too.
     */
    private fun boundedRead(file: File): ByteArray {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) throw IOException("El original no existe o no es un archivo regular.")
        val size = file.length()
        if (size !in 1..33_554_432L) throw TachoFormatException("Archivo vacío o mayor de 32 MiB.")
        val input = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS)
        val bytes = input.use { it.readNBytes(33_554_433) }
        if (bytes.isEmpty() || bytes.size > 33_554_432) throw TachoFormatException("El archivo cambió de tamaño o supera 32 MiB.")
        return bytes
    }

    /**
     * Storage is content-addressed, so importing identical bytes twice maps to one name. The
     * second call returns the existing metadata with the flag set to true. If the original exists
     * but its sidecar does not, only the sidecar is written and the flag is false.
     */
    fun save(bytes: ByteArray, sourceName: String, source: String, overview: TachoOverview = TachographData.read(bytes)) = locked {
        require(bytes.size in 1..33_554_432)
        val hash = TachographData.sha256(bytes)
        val target = File(directory, "$hash.ddd")
        val info = File(directory, "$hash.properties")
        // Existing content is re-read and compared byte for byte, so a corrupted or replaced
        // original is never silently accepted as a duplicate.
        if (target.exists()) {
            val stored = read(hash)
            if (!stored.contentEquals(bytes)) throw IOException("La copia almacenada no coincide con su huella. No se sobrescribe.")
            if (info.isFile) return@locked ArchiveResult(metadata(hash), true)
        } else atomic(target, bytes)
        // Text fields are stripped of control characters and capped, 160 characters for the name
        // and 220 for the source, so they cannot break the properties layout.
        val item = TachoArchiveItem(
            hash = hash,
            sourceName = sourceName.safeText(160),
            archivedAt = Instant.now().toString(),
            source = source.safeText(220),
            displayName = overview.identity?.displayName.orEmpty(),
            type = overview.type,
        )
        val values = java.util.Properties().apply {
            setProperty("schema", "1")
            setProperty("sha256", item.hash)
            setProperty("source_name", item.sourceName)
            setProperty("archived_at", item.archivedAt)
            setProperty("source", item.source)
            setProperty("display_name", item.displayName)
            setProperty("type", item.type)
            // These two values are fixed markers written for every saved item.
            setProperty("signature_verification", "NOT_VERIFIED")
            setProperty("server_sync", "NOT_CONFIGURED")
        }
        val output = ByteArrayOutputStream()
        values.store(output, "RentaTec - original local; NO es confirmacion de servidor")
        // This line is reached when the original was new or its sidecar is not a regular file. Any
        // existing entry under the sidecar name stops the write instead of being replaced.
        if (info.exists()) throw IOException("Metadatos existentes no válidos; no se sobrescriben.")
        atomic(info, output.toByteArray())
        ArchiveResult(item, false)
    }

    /**
     * For example, `"a\nb\tc".safeText(2)` removes the newline and tab, giving `"abc"`, and then
     * keeps `"ab"`.
     */
    private fun String.safeText(limit: Int) = filterNot { it.isISOControl() }.take(limit)

    /**
     * Apart from the hash check, this never throws. A missing, linked, oversized or inconsistent
     * sidecar yields a placeholder with `recoveryNeeded` set, so the original stays listable.
     */
    private fun metadata(hash: String): TachoArchiveItem {
        require(hash.matches(hashPattern))
        val metadata = File(directory, "$hash.properties")
        val original = File(directory, "$hash.ddd")
        if (!metadata.isFile || Files.isSymbolicLink(metadata.toPath()) || metadata.length() > 16_384) {
            return TachoArchiveItem(hash, "$hash.ddd", "", "Original recuperable; metadatos pendientes", "", "Pendiente de revisar", recoveryNeeded = true)
        }
        return try {
            // Reading 16,385 bytes detects a sidecar that grew past 16 KiB after the length check.
            val bytes = Files.newInputStream(metadata.toPath(), LinkOption.NOFOLLOW_LINKS).use { it.readNBytes(16_385) }
            if (bytes.size > 16_384) throw IOException("Metadatos demasiado grandes")
            val properties = java.util.Properties().apply {
                java.io.ByteArrayInputStream(bytes).use { load(it) }
            }
            if (properties.getProperty("schema") != "1" || properties.getProperty("sha256") != hash) throw IOException("Metadatos incoherentes")
            // A missing timestamp defaults to an empty string, which fails `Instant.parse` and
            // falls through to the placeholder.
            val archivedAt = properties.getProperty("archived_at", "").also(Instant::parse)
            TachoArchiveItem(
                hash = hash,
                sourceName = properties.getProperty("source_name", original.name).safeText(160),
                archivedAt = archivedAt,
                source = properties.getProperty("source", "").safeText(220),
                displayName = properties.getProperty("display_name", "").safeText(160),
                type = properties.getProperty("type", "").safeText(100),
            )
        } catch (e: Exception) {
            TachoArchiveItem(hash, original.name, "", "Original recuperable; revisar metadatos", "", "Pendiente de revisar", recoveryNeeded = true)
        }
    }

    /**
     * A non-regular candidate aborts the whole listing rather than being skipped. Sorting is by
     * the `archivedAt` text in descending order, so placeholders with an empty timestamp come
     * last.
     */
    fun list(): List<TachoArchiveItem> = locked {
        val files = directory.listFiles() ?: throw IOException("No se pudo leer el archivo local.")
        val candidates = files.filter { it.extension == "ddd" && it.nameWithoutExtension.matches(hashPattern) }
        val unsafe = candidates.firstOrNull {
            !Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS)
        }
        if (unsafe != null) throw IOException(
            "Original no seguro o no regular: ${unsafe.name}. No se omite del inventario ni de la copia completa. Revisa el archivo local.",
        )
        candidates.map { metadata(it.nameWithoutExtension) }.sortedByDescending { it.archivedAt }
    }

    /**
     * Runs without the archive lock. It relies on the parent-link check, the bounded read and a
     * fresh hash to reject a substituted or altered file.
     */
    fun read(hash: String): ByteArray {
        require(hash.matches(hashPattern)) { "Identificador de archivo no válido." }
        rejectLinkedParents()
        val file = File(directory, "$hash.ddd")
        val bytes = boundedRead(file)
        if (TachographData.sha256(bytes) != hash) throw IOException("La huella del original no coincide. No se permite mostrarlo ni exportarlo como copia íntegra.")
        return bytes
    }

    /**
     * Restores an original together with its recorded item and keeps the original `archivedAt`. No
     * sidecar is written if one already exists or if the item is marked `recoveryNeeded`. The
     * returned flag reports whether the original was already present.
     */
    internal fun restoreOriginal(bytes: ByteArray, item: TachoArchiveItem) = locked {
        require(item.hash.matches(hashPattern) && TachographData.sha256(bytes) == item.hash) { "Huella de restauración no válida." }
        require(bytes.size in 1..33_554_432)
        // A bad timestamp throws here, before the original is written, so no original is published
        // without its metadata.
        if (!item.recoveryNeeded) Instant.parse(item.archivedAt) // Falla antes de publicar una copia inconsistente.
        val target = File(directory, "${item.hash}.ddd")
        val info = File(directory, "${item.hash}.properties")
        val alreadyExisted = target.exists()
        if (alreadyExisted) {
            if (!read(item.hash).contentEquals(bytes)) throw IOException("No se sobrescribe un original existente diferente.")
        } else atomic(target, bytes)
        if (!info.exists() && !item.recoveryNeeded) {
            val values = java.util.Properties().apply {
                setProperty("schema", "1")
                setProperty("sha256", item.hash)
                setProperty("source_name", item.sourceName.safeText(160))
                setProperty("archived_at", item.archivedAt)
                setProperty("source", item.source.safeText(220))
                setProperty("display_name", item.displayName.safeText(160))
                setProperty("type", item.type.safeText(100))
                setProperty("signature_verification", "NOT_VERIFIED")
                setProperty("server_sync", "NOT_CONFIGURED")
            }
            val output = ByteArrayOutputStream()
            values.store(output, "RentaTec - restaurado; fecha original de archivo conservada")
            atomic(info, output.toByteArray())
        }
        // The result is rebuilt from disk, so it reflects what was actually stored, including an
        // older existing sidecar.
        ArchiveResult(metadata(item.hash), alreadyExisted)
    }

    /**
     * The hash is verified before export. The callback overwrites the file it is given and reads
     * it back, throwing if the copy differs.
     */
    fun export(hash: String, target: File) {
        val bytes = read(hash)
        TachographSafeOutput.publish(target) { file ->
            Files.write(file.toPath(), bytes, StandardOpenOption.TRUNCATE_EXISTING)
            if (!bytes.contentEquals(Files.readAllBytes(file.toPath()))) throw IOException("La copia exportada no coincide con el original.")
        }
    }

    companion object {
        /**
         * One lock per canonical directory path, kept for the life of the process.
         */
        private val locks = ConcurrentHashMap<String, ReentrantLock>()
        /**
         * Accepts exactly 64 lowercase hex characters, which also rules out path separators in
         * names built from it.
         */
        private val hashPattern = Regex("[a-f0-9]{64}")
        private val extensions = setOf("ddd", "tgd", "c1b", "v1b")
    }
}
