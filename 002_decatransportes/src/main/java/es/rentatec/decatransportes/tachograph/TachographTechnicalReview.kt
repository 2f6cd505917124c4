/*
 * Runs a bundled native engine on an uploaded file and turns its JSON reply into a checked report.
 * `review` checks the platform and hands `reviewWith` two functions: one extracts the
 * checksum-verified executable from classpath resources into a cache directory named by its hash,
 * and one runs it with the file on stdin under a 20-second deadline. `decode` then cross-checks
 * the engine's JSON against the input's SHA-256 and its own counters before building the report.
 * The only shared state is a lock around extraction. Unsupported platforms and a missing engine
 * yield NOT_AVAILABLE, other errors yield FAILED, and interruption is rethrown as cancellation.
 */
package es.rentatec.decatransportes.tachograph

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.text.Charsets

import org.json.JSONObject
import org.json.JSONTokener

internal object TachographTechnicalReview {
    /**
     * Engine identifier that `decode` requires the reply's "engine" field to match exactly.
     */
    const val ENGINE = "tachograph-go/95ca68093ad6e7d25deb7c0de0c45a3c9abcedab+rentatec.1"
    /**
     * 32 MiB, or 33,554,432 bytes: it caps both the uploaded file and the engine's stdout.
     */
    const val MAX_BYTES = 32 * 1024 * 1024
    /**
     * 32 KiB cap on the engine's stderr, which is drained but never returned.
     */
    const val MAX_STDERR = 32 * 1024
    /**
     * Classpath folder holding the executable and its checksum file.
     */
    private const val RESOURCE = "/tachograph/technical/"
    /**
     * Serialises extraction so two concurrent reviews never stage or check the same cached file at
     * once.
     */
    private val extractionLock = Any()

    fun review(bytes: ByteArray): TachoTechnicalReport {
        // Only Windows on amd64/x86_64 counts as supported; any other OS or architecture gets
        // NOT_AVAILABLE without starting a process.
        val os = System.getProperty("os.name", "").lowercase(Locale.ROOT)
        val supported = os.startsWith("windows") &&
            System.getProperty("os.arch", "").lowercase(Locale.ROOT) in setOf("amd64", "x86_64")
        return reviewWith(bytes, supported, {
            synchronized(extractionLock) {
                val cache = Path.of(System.getProperty("java.io.tmpdir"))
                extractVerified(cache) { name -> TachographTechnicalReview::class.java.getResourceAsStream(RESOURCE + name) }
            }
        }) { executable, input -> runProcess(listOf(executable.toString()), input) }
    }

    /**
     * Takes the executable and process runner as functions, so callers can replace extraction and
     * process launch with their own functions while keeping the size checks, error mapping and
     * decoding.
     */
    internal fun reviewWith(
        bytes: ByteArray,
        supported: Boolean,
        executable: () -> Path,
        runner: (Path, ByteArray) -> ByteArray
    ): TachoTechnicalReport {
        // Stops before any work if the calling thread is already interrupted.
        if (Thread.currentThread().isInterrupted) throw CancellationException("Revisión cancelada")
        // An empty or oversized file is a FAILED report, not an exception.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) return TachoTechnicalReport(TachoTechnicalStatus.FAILED, "El archivo debe ocupar entre 1 byte y 32 MiB.")
        if (!supported) return TachoTechnicalReport(TachoTechnicalStatus.NOT_AVAILABLE, "La revisión técnica local está disponible en Windows de 64 bits.")
        // Works on a private copy so later changes to the caller's array cannot affect the review,
        // and so the finally block can zero it.
        val defensiveInput = bytes.copyOf()
        return try {
            val binary = executable()
            val output = runner(binary, defensiveInput)
            if (Thread.currentThread().isInterrupted) throw CancellationException("Revisión cancelada")
            // The digest is taken here, inside the try, because the finally block zeroes the copy
            // afterwards.
            decode(output, digest(defensiveInput))
        } catch (cancelled: InterruptedException) {
            // Restores the interrupt flag before converting the interruption into a
            // CancellationException.
            Thread.currentThread().interrupt()
            CancellationException("Revisión cancelada").initCause(cancelled).let { throw it }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (unavailable: HelperUnavailable) {
            TachoTechnicalReport(TachoTechnicalStatus.NOT_AVAILABLE, "El motor de revisión técnica no está incluido en esta instalación.")
        } catch (timeout: TimeoutException) {
            TachoTechnicalReport(TachoTechnicalStatus.FAILED, "La revisión técnica superó el límite de 20 segundos.")
        } catch (error: Exception) {
            TachoTechnicalReport(TachoTechnicalStatus.FAILED, "No se pudo completar la revisión técnica local. No se ha acreditado ninguna firma.")
        } finally {
            // The copy of the uploaded file is wiped once the review ends.
            defensiveInput.fill(0)
        }
    }

    internal fun decode(output: ByteArray, expectedHash: String): TachoTechnicalReport {
        // Rejects an empty reply and one over 33,554,432 bytes, which equals MAX_BYTES.
        require(output.size in 1..33_554_432) { "Respuesta vacía o demasiado grande" }
        // Strict decoder: malformed or unmappable UTF-8 throws instead of being replaced.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(output)).toString()
        val tokener = JSONTokener(text)
        val root = tokener.nextValue() as? JSONObject ?: throw IOException("Respuesta no válida")
        // After the top-level object, nextClean must return the end marker 0, so any
        // non-whitespace text after it is rejected.
        require(tokener.nextClean().code.toChar() == '\u0000') { "Contenido adicional" }
        require(decodeNumber(root, "schema") == 1)
        require(decodeString(root, "engine") == ENGINE)
        val reportedSha = decodeString(root, "sha256")
        // Lowercase hex only, which matches the form `digest` produces, and it must equal the hash
        // of the bytes actually sent.
        require(reportedSha.matches(Regex("[0-9a-f]{64}")) && reportedSha == expectedHash)
        require(root.get("offline") == true && root.get("revocationChecked") == false)
        // valueOf throws on an unknown name, which ends as a FAILED report.
        val parseStatus = TachoTechnicalParseStatus.valueOf(decodeString(root, "parseStatus"))
        val authStatus = TachoTechnicalAuthenticationStatus.valueOf(decodeString(root, "authenticationStatus"))
        val signed = decodeNumber(root, "signedRecords")
        val verified = decodeNumber(root, "verifiedRecords")
        val failed = decodeNumber(root, "failedRecords")
        val unverified = decodeNumber(root, "unverifiedRecords")
        // Worked example: signed 3, verified 2, failed 1, unverified 0 passes because 3 = 2 + 1 +
        // 0.
        require(signed == verified + failed + unverified)
        val authError = decodeString(root, "authenticationError", optional = true)
        val parseError = decodeString(root, "parseError", optional = true)
        val arrayRecords = root.getJSONArray("records")
        // One record per signed block, so the remaining records, whose statuses are not counted
        // below, must number exactly `unverified`.
        require(arrayRecords.length() == signed)
        val allowedStatuses = setOf("VERIFIED", "DATA_SIGNATURE_INVALID", "CERTIFICATE_VERIFICATION_FAILED", "STATUS_UNSPECIFIED", "NOT_VERIFIED")
        val records = (0 until arrayRecords.length()).map { index ->
            val item = arrayRecords.getJSONObject(index)
            val signedName = item.get("name") as? String
            val status = item.get("status") as? String
            require(!signedName.isNullOrBlank() && signedName.length <= 256 && signedName.none(Char::isISOControl))
            require(status in allowedStatuses)
            // The requires above guarantee both values are non-null strings, so the `!!` cannot
            // throw.
            TachoTechnicalRecord(signedName!!, status!!)
        }
        // The engine's counters must agree with the individual records it reports.
        require(records.count { it.status == "VERIFIED" } == verified)
        require(records.count { it.status == "DATA_SIGNATURE_INVALID" } == failed)
        // Recomputes the overall status from the counters. With 3 signed, 2 verified and 1 failed,
        // the second branch gives PARTIAL. With 3 of 3 verified but a non-empty authError, the
        // first branch fails and the status is also PARTIAL.
        val calculatedAuth = when {
            signed > 0 && verified == signed && authError.isEmpty() -> TachoTechnicalAuthenticationStatus.VERIFIED_ALL
            verified > 0 -> TachoTechnicalAuthenticationStatus.PARTIAL
            failed > 0 -> TachoTechnicalAuthenticationStatus.FAILED_OR_MISSING
            else -> TachoTechnicalAuthenticationStatus.NOT_VERIFIED
        }
        // The engine's claimed status must equal the recomputed one.
        require(authStatus == calculatedAuth)
        val file = root.opt("file")
        // A PARSED result must carry a file object. Any other parse status requires "file" to be
        // absent or JSON null.
        require(if (parseStatus == TachoTechnicalParseStatus.PARSED) file is JSONObject else file == null || file == JSONObject.NULL)
        // "type" is mandatory and limited to 100 characters.
        val fileType = decodeString(root, "type", max = 100)
        require(fileType.none(Char::isISOControl))
        val parsedCard = file as? JSONObject
        return TachoTechnicalReport(
            status = TachoTechnicalStatus.COMPLETED,
            message = "Revisión técnica local. No acredita vigencia, revocación, cobertura obligatoria ni cumplimiento legal.",
            engine = ENGINE,
            sha256 = reportedSha,
            fileType = fileType,
            parseStatus = parseStatus,
            authenticationStatus = authStatus,
            signedRecords = signed,
            verifiedRecords = verified,
            failedRecords = failed,
            unverifiedRecords = unverified,
            records = records,
            parseSummary = when (parseStatus) {
                TachoTechnicalParseStatus.PARSED -> "Estructura interpretada por el motor local."
                TachoTechnicalParseStatus.FAILED -> "El motor no pudo interpretar todo el contenido."
                else -> "Contenido no interpretado."
            },
            parseError = parseError.displayError(),
            authenticationError = authError.displayError(),
            vehicle = if (fileType == "VEHICLE_UNIT" && parsedCard != null) vehicleMetadata(parsedCard) else null
        )
    }

    /**
     * Returns null when the expected nesting is missing, rather than throwing, so a sparse vehicle
     * file still produces a completed report.
     */
    private fun vehicleMetadata(file: JSONObject): TachoTechnicalVehicle? {
        val unit = file.optJSONObject("vehicleUnit") ?: return null
        // Exactly one generation container is expected.
        val containers = listOf("gen1", "gen2V1", "gen2V2").mapNotNull(unit::optJSONObject)
        // Zero matching containers, or more than one, means no vehicle summary.
        if (containers.size != 1) return null
        val valid = containers.single()
        val overview = valid.optJSONObject("overview") ?: return null
        // Prefers the registration that carries a nation and falls back to the plain
        // identification.
        val registration = overview.optJSONObject("vehicleRegistrationWithNation")
            ?: overview.optJSONObject("vehicleRegistrationIdentification")
        val period = overview.optJSONObject("downloadablePeriod")
        // A missing or unparsable time becomes "" from displayText, then Instant.parse fails and
        // runCatching yields null.
        val from = runCatching { Instant.parse(period.displayText("minTime")) }.getOrNull()
        val to = runCatching { Instant.parse(period.displayText("maxTime")) }.getOrNull()
        // If both bounds parse but minTime is after maxTime, both are dropped. A single valid
        // bound on its own is kept.
        val safeFrom = if (from != null && to != null && from > to) null else from
        val safeTo = if (from != null && to != null && from > to) null else to
        return TachoTechnicalVehicle(
            generation = unit.displayText("generation"),
            version = unit.displayText("version"),
            vin = overview.optJSONObject("vehicleIdentificationNumber").displayText("value"),
            registrationNumber = registration?.optJSONObject("number").displayText("value"),
            registrationNation = registration.displayText("nation"),
            availableFromUtc = safeFrom?.toString().orEmpty(),
            availableUntilUtc = safeTo?.toString().orEmpty(),
            activityBlocks = valid.optJSONArray("activities")?.length() ?: 0
        )
    }

    /**
     * Keeps newlines but strips other control characters, then truncates to 5000 characters.
     */
    private fun String.displayError(): String = filter { !it.isISOControl() || it == '\n' }.take(5000)

    internal fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") {
            // Masking turns a signed byte into 0..255 before hex formatting, so -1 becomes "ff"
            // and 10 is padded to "0a", giving 64 characters.
            it.toInt().and(0xff).toString(16).padStart(2, '0')
        }

    /**
     * Closes the stream when done, rejects more than 96 MiB, and rejects a stream with no bytes.
     */
    private fun digestStream(input: InputStream): String = input.use { stream ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(16384)
        var total = 0L
        while (true) {
            val count = stream.read(buffer)
            if (count < 0) break
            total += count
            require(total <= 96L * 1024 * 1024) { "Motor demasiado grande" }
            digest.update(buffer, 0, count)
        }
        require(total > 0) { "Motor vacío" }
        digest.digest().joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
    }

    /**
     * Checks the path and every ancestor up to the root. Components that do not exist yet are not
     * links, so they pass.
     */
    private fun noLinks(path: Path) {
        var current: Path? = path.toAbsolutePath().normalize()
        while (current != null) {
            if (Files.isSymbolicLink(current)) throw IllegalArgumentException("Enlace simbólico no permitido")
            current = current.parent
        }
    }

    internal fun extractVerified(tempRoot: Path, resource: (String) -> InputStream?): Path {
        // Reads at most 512 bytes of the checksum file. A missing resource means the engine is not
        // bundled.
        val checksumText = (resource("SHA256.txt") ?: throw HelperUnavailable())
            .use { boundedRead(it, 512) }
            .let { String(it, Charsets.US_ASCII).trim() }
        // Accepts 64 hex digits, optionally followed by spaces or tabs and the file name with an
        // optional asterisk.
        require(checksumText.matches(Regex("[a-fA-F0-9]{64}(?:[ \\t]+\\*?rentatec-tacho\\.exe)?")))
        val expected = checksumText.take(64).lowercase(Locale.ROOT)
        // The bundled resource itself must hash to the listed value before anything is written to
        // disk.
        val actual = (resource("rentatec-tacho.exe") ?: throw HelperUnavailable()).use(::digestStream)
        require(actual == expected)

        // The engine is cached in a directory named after its hash, refusing symbolic links on the way.
        val temp = tempRoot.toAbsolutePath().normalize()
        noLinks(temp)
        require(Files.isDirectory(temp, NOFOLLOW_LINKS))
        // This builds tmp/rentatec-tacho-runtime/<hash>/bin, so engines with different hashes
        // never share a file.
        val directory = listOf("rentatec-tacho-runtime", expected, "bin")
            .fold(temp) { parent, name -> parent.resolve(name).also { child ->
                noLinks(child)
                // Creates each level only when absent. It is re-checked as a real directory right
                // after, because a non-directory with that name would otherwise be used.
                if (!Files.exists(child, NOFOLLOW_LINKS)) Files.createDirectory(child)
                require(Files.isDirectory(child, NOFOLLOW_LINKS))
            } }
        val destination = directory.resolve("rentatec-tacho.exe")
        noLinks(destination)
        // A cached copy is reused only if it is a regular file whose hash still matches.
        if (Files.exists(destination, NOFOLLOW_LINKS)) {
            require(Files.isRegularFile(destination, NOFOLLOW_LINKS)) { "Failed requirement." }
            require(digestStream(Files.newInputStream(destination)) == expected) { "Motor en caché alterado" }
        } else {
            // Staged in the target directory itself, so the atomic move stays within one file
            // system.
            val staged = Files.createTempFile(directory, "verified-", ".tmp")
            try {
                (resource("rentatec-tacho.exe") ?: throw HelperUnavailable()).use { input ->
                    Files.newOutputStream(staged).use { output ->
                        var total = 0L
                        val buffer = ByteArray(16384)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            total += count
                            // Same 96 MiB limit as `digestStream`, applied while copying.
                            require(total <= 96L * 1024 * 1024)
                            output.write(buffer, 0, count)
                        }
                    }
                }
                // Checks the written bytes, not just the resource, before publishing the file
                // under its final name.
                require(digestStream(Files.newInputStream(staged)) == expected)
                Files.move(staged, destination, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // Removes the staged file when the copy, check or move fails. After a successful
                // move it no longer exists, and this does nothing.
                Files.deleteIfExists(staged)
            }
        }
        // Both branches end with a fresh link check and hash check of the exact file that will be
        // executed.
        noLinks(destination)
        require(digestStream(Files.newInputStream(destination)) == expected)
        return destination
    }

    /**
     * Closes the stream. Example: with a limit of 512, 500 bytes collected and a read of 20, 520
     * exceeds 512 and it throws before writing.
     */
    internal fun boundedRead(stream: InputStream, limit: Int): ByteArray = stream.use { input ->
        val collected = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (collected.size().toLong() + read > limit) throw IOException("Salida del motor demasiado grande")
            collected.write(buffer, 0, read)
        }
        collected.toByteArray()
    }

    internal fun runProcess(command: List<String>, input: ByteArray, timeoutMillis: Long = 20_000): ByteArray {
        require(command.isNotEmpty() && input.size in 1..MAX_BYTES && timeoutMillis > 0)
        // Stderr stays separate so it can be capped at MAX_STDERR without mixing into the JSON on
        // stdout.
        val process = ProcessBuilder(command).redirectErrorStream(false).start()
        // Stdin, stdout and stderr each get their own thread, so a full pipe in one direction
        // cannot stall the others. Daemon threads do not keep the JVM alive.
        val threads = Executors.newFixedThreadPool(3) { work -> Thread(work, "rentatec-tacho-io").apply { isDaemon = true } }
        val futures = mutableListOf<Future<*>>()
        // One deadline is shared by every wait below, so the total time, not each step, is bounded
        // by timeoutMillis.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        // Runs on every exit path: it kills the process, closes the pipes to unblock the I/O
        // threads, cancels the tasks and waits up to one second each for the process and the pool.
        fun cleanup() {
            process.destroyForcibly()
            runCatching { process.outputStream.close() }
            runCatching { process.inputStream.close() }
            runCatching { process.errorStream.close() }
            futures.forEach { it.cancel(true) }
            threads.shutdownNow()
            try {
                process.waitFor(1, TimeUnit.SECONDS)
                threads.awaitTermination(1, TimeUnit.SECONDS)
            } catch (interrupted: InterruptedException) {
                // Keeps the interrupt visible to the caller instead of swallowing it.
                Thread.currentThread().interrupt()
            }
        }
        try {
            val output = threads.submit<ByteArray>(Callable { boundedRead(process.inputStream, MAX_BYTES) }).also(futures::add)
            val errors = threads.submit<ByteArray>(Callable { boundedRead(process.errorStream, MAX_STDERR) }).also(futures::add)
            val writer = threads.submit<Unit>(Callable { process.outputStream.use { it.write(input) } }).also(futures::add)
            // Polls so that a failing stream task ends the wait early.
            while (process.isAlive) {
                // get on a finished task rethrows its failure, for example output over the cap,
                // which ends the wait before the process exits.
                futures.forEach { if (it.isDone) it.get() }
                // Sleeps at most 50 ms per round. `remaining` throws TimeoutException once the
                // deadline has passed.
                process.waitFor(minOf(remaining(deadline), TimeUnit.MILLISECONDS.toNanos(50)), TimeUnit.NANOSECONDS)
            }
            writer.get(remaining(deadline), TimeUnit.NANOSECONDS)
            // Waits for stderr to be fully drained. Its bytes are discarded.
            errors.get(remaining(deadline), TimeUnit.NANOSECONDS)
            val out = output.get(remaining(deadline), TimeUnit.NANOSECONDS)
            // A non-zero exit fails the run even if stdout looked complete.
            if (process.exitValue() != 0) throw IOException("El motor terminó con un error")
            return out
        } finally {
            cleanup()
        }
    }

    /**
     * Nanoseconds left before the deadline. Zero or less throws TimeoutException.
     */
    private fun remaining(deadline: Long): Long =
        (deadline - System.nanoTime()).takeIf { it > 0 } ?: throw TimeoutException()

    private fun decodeNumber(root: JSONObject, key: String): Int {
        val raw = root.get(key)
        // org.json yields Integer or Long for integral numbers, so decimals, strings and booleans
        // are rejected.
        require(raw is Int || raw is Long) { "Contador no entero" }
        // The 0..100,000 range keeps the conversion to Int from overflowing.
        return (raw as Number).toLong().also { require(it in 0..100_000) }.toInt()
    }

    private fun decodeString(root: JSONObject, key: String, optional: Boolean = false, max: Int = 5000): String {
        // Only optional keys may be absent and then read as "". A present non-string value,
        // including JSON null, still throws.
        if (optional && !root.has(key)) return ""
        val raw = root.get(key) as? String ?: throw IllegalArgumentException("Texto no válido")
        require(raw.length <= max) { "Texto no válido" }
        return raw
    }

    private fun JSONObject?.displayText(name: String): String {
        // A null object, a missing key or a non-string value all give "".
        val value = this?.opt(name) as? String ?: return ""
        val trimmed = value.trim()
        // The value is trimmed first. Text over 128 characters or with control characters gives ""
        // rather than a partial value.
        return trimmed.takeIf { it.length <= 128 && it.none(Char::isISOControl) }.orEmpty()
    }

    /**
     * Its own type lets `reviewWith` tell a missing bundled resource apart from other I/O
     * failures.
     */
    private class HelperUnavailable : IOException()
}
