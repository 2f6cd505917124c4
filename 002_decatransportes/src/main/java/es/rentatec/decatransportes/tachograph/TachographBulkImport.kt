/*
 * Finds tachograph originals in user-chosen files and folders, imports them into a
 * `TachographArchive`, and writes a text report of the result. `discover` walks each selection
 * without following links and collects candidates keyed by normalized path, together with issues,
 * an ignored count and an abort message; it returns them as a `TachoImportPlan`. `importPlan` must
 * come after `discover`: it checks that the plan belongs to the same account and company,
 * re-checks each candidate's size and modification time, and records one result per planned file.
 * Both steps share an `AtomicBoolean` cancel flag and report through a progress callback.
 */
package es.rentatec.decatransportes.tachograph

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object TachographBulkImport {
    const val MAX_FILES = 10_000
    const val MAX_ENTRIES = 100_000
    const val MAX_DEPTH = 32
    /**
     * 2 GiB, which is 2,147,483,648 bytes; it is above the `Int` range, so it must be a `Long`.
     */
    const val MAX_BATCH_BYTES = 2L * 1024L * 1024L * 1024L

    /**
     * Kept in lower case because extensions are lower-cased with `Locale.ROOT` before lookup, so
     * `FILE.DDD` also matches.
     */
    private val extensions = setOf("ddd", "tgd", "c1b", "v1b")

    /**
     * Removes control characters, including newlines, and caps the text at 1,000 characters before
     * paths or messages reach issues, progress or reports.
     */
    private fun clean(value: String): String = value.filterNot(Char::isISOControl).take(1_000)

    /**
     * Cancellation is either the shared flag or the current thread's interrupt status, which is
     * read without being cleared.
     */
    private fun stopped(cancel: AtomicBoolean): Boolean = cancel.get() || Thread.currentThread().isInterrupted

    /**
     * `Locale.ROOT` keeps a dot as the decimal separator; for example, 1,572,864 bytes gives "1.5
     * MiB".
     */
    fun sizeLabel(bytes: Long): String = String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0)

    // Rejects links, junctions and reparse points on the path itself and on every ancestor.
    private fun safePath(path: Path): BasicFileAttributes {
        // Each step moves to the parent until it reaches the filesystem root, so every ancestor is
        // checked as well as the path itself.
        val normalized = path.toAbsolutePath().normalize()
        var current: Path? = normalized
        while (current != null) {
            val attributes = Files.readAttributes(current, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            // If the real path changes when links are followed, some component redirects
            // elsewhere; `toRealPath` also throws `IOException` if the path does not exist.
            if (attributes.isSymbolicLink || attributes.isOther || current.toRealPath(LinkOption.NOFOLLOW_LINKS) != current.toRealPath()) {
                throw IOException("No se siguen enlaces, uniones ni puntos de redirección. Elige la carpeta original.")
            }
            current = current.parent
        }
        // Returns the attributes of the path itself, read without following links.
        return Files.readAttributes(normalized, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    }

    // The app's own storage tree, two levels above the archive directory.
    private fun managedRoot(archive: TachographArchive): Path =
        archive.directory.parentFile.parentFile.toPath().toAbsolutePath().normalize()

    /**
     * Builds the plan but imports nothing; a non-blank abort message or a cancelled flag in the
     * plan means the batch must not be used as is.
     */
    fun discover(
        archive: TachographArchive,
        selections: List<File>,
        cancel: AtomicBoolean = AtomicBoolean(false),
        progress: (TachoBulkProgress) -> Unit = {}
    ): TachoImportPlan {
        require(selections.isNotEmpty()) { "Selecciona archivos o una carpeta de descargas." }
        // Keys are normalized absolute paths, so a file reached through two overlapping selections
        // becomes a single candidate.
        val files = linkedMapOf<Path, TachoImportCandidate>()
        val issues = mutableListOf<TachoImportFailure>()
        var ignored = 0
        var entries = 0
        var total = 0L
        // An empty string means no abort; once it is set, every loop and visitor callback stops.
        var abort = ""
        // Shared across selections, so a folder already walked through an earlier selection is
        // skipped in a later one.
        val visitedDirectories = mutableSetOf<Path>()
        val root = managedRoot(archive)

        fun issue(path: Path, message: String) = issues.add(TachoImportFailure(clean(path.toString()), clean(message)))
        // Counts every entry, including directories and failed visits, against `MAX_ENTRIES`; it
        // returns false to make the caller stop.
        fun advance(path: Path): Boolean {
            if (stopped(cancel) || abort.isNotBlank()) return false
            entries++
            if (entries > MAX_ENTRIES) {
                abort = "La selección supera $MAX_ENTRIES entradas. Elige una carpeta de descargas más concreta; no se importa un resultado parcial."
                return false
            }
            // Reports progress on the first entry and then every 100th (1, 100, 200, …) to keep
            // callback traffic low.
            if (entries == 1 || entries % 100 == 0) {
                progress(TachoBulkProgress("Buscando originales · ${files.size} encontrados", entries, 0, clean(path.fileName?.toString().orEmpty())))
            }
            return true
        }

        fun accept(path: Path, attributes: BasicFileAttributes, explicit: Boolean = false) {
            val normalized = path.toAbsolutePath().normalize()
            // Files inside the app's own storage tree are reported as issues and never become
            // candidates.
            if (normalized.startsWith(root)) {
                issue(path, "Archivo interno de Flotix excluido. Para trasladar datos usa una copia de seguridad de la misma cuenta y empresa.")
                return
            }
            if (attributes.isSymbolicLink || attributes.isOther) {
                issue(path, "Enlace o punto de redirección excluido.")
                return
            }
            if (!attributes.isRegularFile) {
                issue(path, "No es un archivo regular legible.")
                return
            }
            val extension = path.toFile().extension.lowercase(Locale.ROOT)
            if (extension !in extensions) {
                // A file the user picked by hand gets an explicit issue; a file found while
                // walking a folder is only counted as ignored.
                if (explicit) issue(path, "Formato no admitido. Selecciona originales DDD, TGD, C1B o V1B; no ZIP, PDF ni Excel.")
                else ignored++
                return
            }
            // This duplicate check comes before the size and limit checks, so a file seen a second
            // time adds no issue and no bytes.
            if (files.containsKey(normalized)) return
            // 33,554,432 bytes is 32 MiB; zero-byte files are rejected too.
            if (attributes.size() !in 1L..33_554_432L) {
                issue(path, "Archivo vacío o mayor de 32 MiB. No se importa.")
                return
            }
            // The 10,001st file aborts the batch, and so does a file that takes the total past 2
            // GiB. For example, 2 GiB minus 1 MiB already collected plus a 2 MiB file exceeds the
            // limit.
            if (files.size >= MAX_FILES || total + attributes.size() > MAX_BATCH_BYTES) {
                abort = "La selección supera $MAX_FILES originales o 2 GiB. Divide la importación en carpetas; no se importa un lote incompleto."
                return
            }
            // Size and modification time are stored so that `importPlan` can detect a file that
            // changed after discovery.
            files[normalized] = TachoImportCandidate(normalized.toFile(), attributes.size(), attributes.lastModifiedTime().toMillis())
            total += attributes.size()
        }

        for (selected in selections) {
            if (stopped(cancel) || abort.isNotBlank()) break
            val path = selected.toPath().toAbsolutePath().normalize()
            try {
                // Throws for links or redirects anywhere on the path; the exception is caught
                // below and recorded as an issue.
                val attributes = safePath(path)
                if (path.startsWith(root)) {
                    issue(path, "No se importa el archivo interno de Flotix. Usa Copia de seguridad para mantener la separación de empresas.")
                    continue
                }
                if (!attributes.isDirectory) {
                    if (advance(path)) accept(path, attributes, explicit = true)
                    continue
                }
                // An empty option set means symbolic links are not followed, and the walk goes at
                // most 32 levels deep.
                Files.walkFileTree(path, emptySet(), MAX_DEPTH, object : SimpleFileVisitor<Path>() {
                    override fun preVisitDirectory(directory: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (!advance(directory)) return FileVisitResult.TERMINATE
                        // The directory was already counted by `advance` before it is skipped as a
                        // repeat.
                        if (!visitedDirectories.add(directory)) return FileVisitResult.SKIP_SUBTREE
                        return if (directory.startsWith(root)) {
                            issue(directory, "Archivo interno de Flotix excluido para no mezclar empresas.")
                            FileVisitResult.SKIP_SUBTREE
                        } else try {
                            // Each directory is re-checked for redirects on itself and its
                            // ancestors; a failure skips only that subtree.
                            safePath(directory); FileVisitResult.CONTINUE
                        } catch (error: IOException) {
                            issue(directory, error.message ?: "No se puede leer esta carpeta.")
                            FileVisitResult.SKIP_SUBTREE
                        }
                    }
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (!advance(file)) return FileVisitResult.TERMINATE
                        // At the depth limit the walker reports directories as files.
                        if (attrs.isDirectory) {
                            abort = "La carpeta supera $MAX_DEPTH niveles de subcarpetas. Elige una carpeta más concreta; no se importa un resultado parcial."
                            return FileVisitResult.TERMINATE
                        }
                        accept(file, attrs)
                        // `accept` may have set the abort message, for example on hitting the file
                        // or byte limit, and this ends the walk.
                        return if (abort.isBlank()) FileVisitResult.CONTINUE else FileVisitResult.TERMINATE
                    }
                    override fun visitFileFailed(file: Path, error: IOException): FileVisitResult {
                        if (!advance(file)) return FileVisitResult.TERMINATE
                        issue(file, error.message ?: "No se puede acceder. Revisa que la unidad siga conectada.")
                        // An unreadable entry becomes an issue but does not stop the walk.
                        return FileVisitResult.CONTINUE
                    }
                    override fun postVisitDirectory(directory: Path, error: IOException?): FileVisitResult {
                        if (error != null) issue(directory, error.message ?: "No se pudo leer toda la carpeta.")
                        return if (stopped(cancel) || abort.isNotBlank()) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
                    }
                })
            } catch (error: IOException) {
                issue(path, error.message ?: "No se puede acceder a la selección.")
            } catch (_: SecurityException) {
                issue(path, "Windows no permite leer esta ubicación.")
            }
        }
        // The final progress sets done equal to total.
        progress(TachoBulkProgress("Búsqueda terminada", files.size, files.size))
        // Candidates are sorted case-insensitively by absolute path, so the import order does not
        // depend on the order of selection or walking.
        return TachoImportPlan(archive.accountId, archive.companyId, files.values.sortedBy { it.file.absolutePath.lowercase(Locale.ROOT) }, ignored, issues, abort, stopped(cancel))
    }

    fun importPlan(
        archive: TachographArchive,
        plan: TachoImportPlan,
        cancel: AtomicBoolean = AtomicBoolean(false),
        progress: (TachoBulkProgress) -> Unit = {}
    ): TachoBulkReport {
        // `require` throws `IllegalArgumentException` before any file is touched.
        require(plan.accountId == archive.accountId && plan.companyId == archive.companyId) {
            "La empresa o cuenta ha cambiado. Vuelve a seleccionar los originales."
        }
        require(plan.canImport) { "Este lote no se puede importar. Revisa la búsqueda y elige una selección válida." }
        val records = mutableListOf<TachoBulkRecord>()
        var interrupted = false
        // Once cancellation is seen, `interrupted` stays true, so every remaining file is recorded
        // as `NOT_PROCESSED` and the report still has one record per planned file.
        plan.files.forEachIndexed { index, candidate ->
            val file = candidate.file
            if (stopped(cancel)) interrupted = true
            if (interrupted) {
                records += TachoBulkRecord(clean(file.absolutePath), TachoBulkStatus.NOT_PROCESSED)
                return@forEachIndexed
            }
            // Progress is sent before the file with `index` and after it with `index + 1`; with 3
            // files the last report is 3 of 3.
            progress(TachoBulkProgress("Importando originales", index, plan.files.size, clean(file.name)))
            try {
                val attributes = safePath(file.toPath())
                // The file is compared with what discovery saw. A changed size or timestamp, or a
                // file that is no longer regular, fails only this file.
                if (!attributes.isRegularFile ||
                    attributes.size() != candidate.size ||
                    attributes.lastModifiedTime().toMillis() != candidate.modifiedAt
                ) {
                    throw IOException("El archivo cambió desde la selección. Vuelve a importarlo para revisar la nueva copia.")
                }
                // The storage-tree check is repeated because the plan could have been built before
                // the archive location was known to match.
                if (file.toPath().toAbsolutePath().normalize().startsWith(managedRoot(archive))) {
                    throw IOException("No se importan archivos internos de Flotix.")
                }
                val result = archive.importFile(file)
                // When the item's display name is blank, its type is used instead.
                records += TachoBulkRecord(clean(file.absolutePath), if (result.duplicate) TachoBulkStatus.DUPLICATE else TachoBulkStatus.ADDED, result.item.displayName.ifBlank { result.item.type }, result.item.hash)
            } catch (error: Exception) {
                records += TachoBulkRecord(clean(file.absolutePath), TachoBulkStatus.FAILED, clean(error.message ?: "No se pudo importar. Revisa la unidad y el archivo."))
            }
            progress(TachoBulkProgress("Importando originales", index + 1, plan.files.size, clean(file.name)))
        }
        // `Instant.toString` gives an ISO-8601 UTC timestamp.
        return TachoBulkReport(archive.accountId, archive.companyId, Instant.now().toString(), records, plan.ignored, plan.issues, interrupted)
    }

    fun exportReport(report: TachoBulkReport, target: File) {
        // The text is encoded once, and the same bytes are used both to write the file and to
        // verify it.
        val bytes = report.text().toByteArray(Charsets.UTF_8)
        TachographSafeOutput.publish(target) { staged ->
            Files.write(staged.toPath(), bytes)
            // Reads the staged file back and throws if its content differs from the encoded
            // report.
            if (!Files.readAllBytes(staged.toPath()).contentEquals(bytes)) {
                throw IOException("El informe escrito no coincide. No se publica una copia parcial.")
            }
        }
    }
}
