/*
 * Keeps rejected self-issued circuit attempts as JSON drafts in a per-user folder, one file per
 * account, company, membership and request, and records on disk what later happens to each draft.
 * A caller first writes a draft with stage, then links one corrected attempt with claimResume, and
 * finally closes the draft either with complete (an acknowledged response) or with
 * completeRejected (the linked attempt was itself rejected and staged); listOpen returns drafts
 * with neither closing record. Every write runs under a per-draft ".lock" file through
 * JournalFileLocks, goes to a temporary file in the same folder that is forced to disk and
 * atomically moved into place, and is then re-read through the same validators used for loading.
 * Readers refuse symbolic links, empty or oversized files, unexpected key sets and any identity or
 * hash mismatch by throwing.
 */
package es.rentatec.decatransportes.util

import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

import org.json.JSONObject

/**
 * Borrador local duradero para intentos auto-emitidos rechazados.
 *
 * Bajo candado todos los cambios observan una entrada completa y validada.
 */
class StandaloneRejectedDraftStore(
    private val directory: Path = run {
        /**
         * Uses APPDATA when that variable is set and the user's home otherwise, so the store lives
         * under "RentaTec/standalone-circuit-rejected" inside one of those two.
         */
        val base = System.getenv("APPDATA") ?: System.getProperty("user.home")
        Path.of(base, "RentaTec", "standalone-circuit-rejected")
    },
) {
    /** Normaliza la carpeta propia; no sigue enlaces simbólicos. */
    private fun root(): Path {
        // The folder is created lazily on every call; toRealPath then gives the canonical path
        // that load compares parents against.
        Files.createDirectories(directory)
        require(!Files.isSymbolicLink(directory))
        return directory.toRealPath()
    }

    /** Ruta determinista que liga los cuatro identificadores del intento. */
    private fun destination(root: Path, attempt: StandaloneCircuitAttempt): Path {
        // For account 7, company 3, membership 12 and request "abc" this gives "7-3-12-abc.json";
        // the lock, resume, completion and superseded files all append a suffix to this name, so
        // they share its prefix.
        val name = "${attempt.accountId}-${attempt.companyId}-${attempt.membershipId}-${attempt.requestId}.json"
        return root.resolve(name)
    }

    /** Carga y revalida un fichero de borrador. */
    private fun read(path: Path, accountId: Long, companyId: Long, membershipId: Long): StandaloneRejectedDraft {
        // An empty file fails here as well as one over 1,100,000 bytes.
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) in 1L..1_100_000L) {
            "El borrador guardado necesita revisión."
        }
        // Reads at most one byte past the limit; the check that follows catches content that grew
        // after the size check.
        val content = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use {
            it.readNBytes(1_100_001).toString(StandardCharsets.UTF_8)
        }
        require(content.toByteArray(StandardCharsets.UTF_8).size <= 1_100_000)
        val root = JSONObject(content)
        // The key set must match exactly, so a file with a missing or an extra key is refused.
        require(
            root.keySet() == setOf(
                "version", "account_id", "company_id", "membership_id", "request_id",
                "expected_version", "body_json", "body_sha256", "code", "message", "receipt_json",
            ),
        )
        // The version must be 1 and the three stored ids must equal the caller's; a draft copied
        // under another account's name fails here.
        require(
            strictLong(root.opt("version")) == 1L &&
                strictLong(root.opt("account_id")) == accountId &&
                strictLong(root.opt("company_id")) == companyId &&
                strictLong(root.opt("membership_id")) == membershipId
        )
        val body = root.opt("body_json") as? String ?: error("Falta el borrador.")
        val hash = root.opt("body_sha256") as? String ?: error("Falta la huella del borrador.")
        // The body is limited to 524,288 UTF-8 bytes, and the stored hash must equal the hash of
        // the stored body text, so an edited body is refused.
        require(body.toByteArray(StandardCharsets.UTF_8).size <= 524_288 && hash == sha256(body)) {
            "El borrador no supera la comprobación de integridad."
        }
        val expectedVersion = strictLong(root.opt("expected_version")) ?: error("Falta la versión esperada.")
        // Checked before toInt, so values such as 0 or 2,147,483,648 are refused instead of
        // wrapping.
        require(expectedVersion in 1L..Int.MAX_VALUE.toLong())
        val attempt = StandaloneCircuitAttempt.fromFrozen(accountId, companyId, membershipId, body, expectedVersion.toInt())
        // Binds the stored request_id to the body: the rebuilt attempt must report the same id.
        require(root.opt("request_id") == attempt.requestId)
        val code = safeString(root.opt("code"), 100) ?: error("Falta el motivo.")
        val message = safeString(root.opt("message"), 500) ?: error("Falta el mensaje.")
        val receipt = root.opt("receipt_json") as? String ?: error("Falta el recibo del rechazo.")
        // The receipt is verified again against the rebuilt attempt, and its code and body hash
        // must equal the stored fields, so a receipt cannot be moved between drafts.
        val rejection = verifyStandaloneRejection(attempt, JSONObject(receipt))
        require(rejection.code == code && rejection.bodyHash == hash)
        return StandaloneRejectedDraft(attempt, code, message, hash, receipt)
    }

    /** Carga solo rutas dentro del almacén propio que coinciden con su identidad. */
    fun load(path: Path, accountId: Long, companyId: Long, membershipId: Long): StandaloneRejectedDraft {
        val root = root()
        // A relative path is resolved against the working directory before normalizing, so ".."
        // segments are removed before the parent check.
        val normalized = path.toAbsolutePath().normalize()
        // The file must sit directly in the canonical folder, not in a subfolder, and must not be
        // a link.
        require(normalized.parent == root && !Files.isSymbolicLink(normalized))
        val draft = read(normalized, accountId, companyId, membershipId)
        // The name must be the deterministic name of the draft it contains, so a valid draft
        // renamed or copied to another name is refused.
        require(normalized == destination(root, draft.attempt))
        return draft
    }

    // For the example draft this is "7-3-12-abc.json.resume.json".
    private fun resumePath(root: Path, draft: StandaloneRejectedDraft): Path =
        root.resolve(destination(root, draft.attempt).fileName.toString() + ".resume.json")

    // Validates a resume link against its source draft: identity, source request id and source
    // body hash must match, the body must match its own hash, and the expected version must equal
    // the source's.
    private fun checkedResume(path: Path, draft: StandaloneRejectedDraft): StandaloneCircuitAttempt {
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) in 1L..1_100_000L)
        val link = JSONObject(Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { it.readNBytes(1_100_001).toString(StandardCharsets.UTF_8) })
        require(link.keySet() == setOf("version", "account_id", "company_id", "membership_id", "source_request_id", "source_body_sha256", "expected_version", "body_json", "body_sha256"))
        val source = draft.attempt
        require(
            strictLong(link.opt("version")) == 1L && strictLong(link.opt("account_id")) == source.accountId &&
                strictLong(link.opt("company_id")) == source.companyId &&
                strictLong(link.opt("membership_id")) == source.membershipId &&
                link.opt("source_request_id") == source.requestId &&
                link.opt("source_body_sha256") == draft.bodyHash,
        )
        val body = link.opt("body_json") as? String ?: error("Falta el intento recuperado.")
        require(body.toByteArray(StandardCharsets.UTF_8).size <= 524_288 && link.opt("body_sha256") == sha256(body))
        require(strictLong(link.opt("expected_version")) == source.expectedVersion.toLong())
        // The corrected attempt reuses the source's identity and expected version, so only its
        // body can differ.
        val attempt = StandaloneCircuitAttempt.fromFrozen(source.accountId, source.companyId, source.membershipId, body, source.expectedVersion)
        // Enforces the same rules that claimResume applied before writing: a new request id, the
        // same action and, for "revise", the same replaced document and snapshot hash; with
        // org.json, absent fields compare as 0 or an empty string.
        require(attempt.requestId != source.requestId && attempt.body().optString("action") == source.body().optString("action"))
        if (source.body().optString("action") == "revise") {
            require(
                attempt.body().optLong("replaces_document_id") == source.body().optLong("replaces_document_id") &&
                    attempt.body().optString("expected_snapshot_hash") == source.body().optString("expected_snapshot_hash"),
            )
        }
        return attempt
    }

    /** Devuelve el intento vinculado o null si todavía no existe. */
    fun loadResume(draft: StandaloneRejectedDraft): StandaloneCircuitAttempt? {
        val root = root()
        // Re-reads the draft from its canonical path rather than trusting the object passed in.
        val source = read(destination(root, draft.attempt), draft.attempt.accountId, draft.attempt.companyId, draft.attempt.membershipId)
        require(source.bodyHash == draft.bodyHash && source.attempt.expectedVersion == draft.attempt.expectedVersion && source.attempt.bodyText() == draft.attempt.bodyText())
        val path = resumePath(root, source)
        // Returns null only when no link file exists; a link that exists but fails validation
        // throws.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
        return checkedResume(path, source)
    }

    /** Crea en disco el enlace entre el borrador y su intento corregido. */
    fun claimResume(draft: StandaloneRejectedDraft, bodyJson: String): StandaloneCircuitAttempt {
        val root = root()
        val source = draft.attempt
        val lockPath = root.resolve(destination(root, source).fileName.toString() + ".lock")
        // An existing lock path must be a regular file, not a link or a folder.
        require(!Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(lockPath, LinkOption.NOFOLLOW_LINKS))
        return JournalFileLocks.withFileLock(lockPath) {
            // The draft is reloaded under the lock, so the checks see what is on disk now.
            val current = read(destination(root, source), source.accountId, source.companyId, source.membershipId)
            require(
                current.bodyHash == draft.bodyHash && current.attempt.expectedVersion == source.expectedVersion &&
                    current.attempt.bodyText() == source.bodyText(),
            )
            val resume = StandaloneCircuitAttempt.fromFrozen(source.accountId, source.companyId, source.membershipId, bodyJson, source.expectedVersion)
            require(resume.requestId != source.requestId && resume.body().optString("action") == source.body().optString("action"))
            if (source.body().optString("action") == "revise") {
                require(
                    resume.body().optLong("replaces_document_id") == source.body().optLong("replaces_document_id") &&
                        resume.body().optString("expected_snapshot_hash") == source.body().optString("expected_snapshot_hash"),
                )
            }
            require(bodyJson.toByteArray(StandardCharsets.UTF_8).size <= 524_288)
            val path = resumePath(root, current)
            // Repeating a claim with the same body returns the stored attempt; a different body
            // throws, so a draft has at most one linked attempt.
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                val previous = checkedResume(path, current)
                require(previous.bodyText() == bodyJson) { "Este borrador ya tiene un intento vinculado; recupéralo sin crear otro." }
                return@withFileLock previous
            }
            val content = JSONObject()
                .put("version", 1)
                .put("account_id", source.accountId)
                .put("company_id", source.companyId)
                .put("membership_id", source.membershipId)
                .put("source_request_id", source.requestId)
                .put("source_body_sha256", current.bodyHash)
                .put("expected_version", source.expectedVersion)
                .put("body_json", bodyJson)
                .put("body_sha256", sha256(bodyJson))
                .toString()
            require(content.toByteArray(StandardCharsets.UTF_8).size <= 1_100_000)
            // The temporary file is created in the store's own folder, so the move stays inside
            // one directory and can be atomic; force(true) flushes content and metadata before the
            // move.
            val temporary = Files.createTempFile(root, ".resume-circuit-", ".tmp")
            try {
                FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
                    val bytes = StandardCharsets.UTF_8.encode(content)
                    while (bytes.hasRemaining()) channel.write(bytes)
                    channel.force(true)
                }
                Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE)
                // The written link is read back through checkedResume, and that validated attempt
                // is the result.
                checkedResume(path, current)
            } finally {
                // Removes the temporary file when the move did not happen; after a successful move
                // there is nothing left to delete.
                Files.deleteIfExists(temporary)
            }
        }
    }

    private fun completionPath(root: Path, draft: StandaloneRejectedDraft): Path =
        root.resolve(destination(root, draft.attempt).fileName.toString() + ".completed.json")

    // Returns null when no completion record exists; otherwise it validates the record and the
    // resume link, replays the stored response through acknowledge and returns its document id.
    private fun checkedCompletion(root: Path, draft: StandaloneRejectedDraft): Long? {
        val path = completionPath(root, draft)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) in 1L..5_000_000L)
        val record = JSONObject(Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { it.readNBytes(5_000_001).toString(StandardCharsets.UTF_8) })
        require(record.keySet() == setOf("version", "source_request_id", "source_body_sha256", "resume_request_id", "response_json"))
        // A completion record counts only while a valid resume link still exists next to it.
        val attempt = checkedResume(resumePath(root, draft), draft)
        require(
            strictLong(record.opt("version")) == 1L &&
                record.opt("source_request_id") == draft.attempt.requestId &&
                record.opt("source_body_sha256") == draft.bodyHash &&
                record.opt("resume_request_id") == attempt.requestId,
        )
        val response = record.opt("response_json") as? String ?: error("Falta el acuse del circuito.")
        return attempt.acknowledge(JSONObject(response)).getJSONObject("document").getLong("id")
    }

    /** Registra el acuse del intento vinculado al borrador. */
    fun complete(draft: StandaloneRejectedDraft, response: JSONObject) {
        val root = root()
        val source = draft.attempt
        val lockPath = root.resolve(destination(root, source).fileName.toString() + ".lock")
        JournalFileLocks.withFileLock(lockPath) {
            // The draft is reloaded under the lock so that the hash and version checks see the
            // current file.
            val current = read(destination(root, source), source.accountId, source.companyId, source.membershipId)
            require(current.bodyHash == draft.bodyHash && current.attempt.expectedVersion == source.expectedVersion)
            // checkedResume throws when no link file exists, so completion requires an earlier
            // claimResume.
            val attempt = checkedResume(resumePath(root, current), current)
            // The response must be accepted by the linked attempt before anything is written.
            attempt.acknowledge(response)
            val path = completionPath(root, current)
            // Repeating the call succeeds only when the stored record gives the same document id
            // as this response.
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                require(checkedCompletion(root, current) == response.getJSONObject("document").getLong("id"))
                return@withFileLock
            }
            val record = JSONObject()
                .put("version", 1)
                .put("source_request_id", source.requestId)
                .put("source_body_sha256", current.bodyHash)
                .put("resume_request_id", attempt.requestId)
                .put("response_json", response.toString())
                .toString()
            // Matches the 5,000,000-byte limit that checkedCompletion applies on read.
            require(record.toByteArray(StandardCharsets.UTF_8).size <= 5_000_000)
            val temporary = Files.createTempFile(root, ".completed-circuit-", ".tmp")
            try {
                FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
                    val bytes = StandardCharsets.UTF_8.encode(record)
                    while (bytes.hasRemaining()) channel.write(bytes)
                    channel.force(true)
                }
                Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE)
                // Reads the record back through checkedCompletion and requires it to give the same
                // document id.
                require(checkedCompletion(root, current) == response.getJSONObject("document").getLong("id"))
            } finally {
                Files.deleteIfExists(temporary)
            }
        }
    }

    private fun supersededPath(root: Path, draft: StandaloneRejectedDraft): Path =
        root.resolve(destination(root, draft.attempt).fileName.toString() + ".superseded.json")

    // Returns false when no superseded record exists; otherwise it validates the record and the
    // resume link, and checks that the linked attempt has its own staged draft with the same body
    // and version.
    private fun checkedSuperseded(root: Path, draft: StandaloneRejectedDraft): Boolean {
        val path = supersededPath(root, draft)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return false
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) in 1L..8_192L)
        val record = JSONObject(Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { it.readNBytes(8_193).toString(StandardCharsets.UTF_8) })
        val attempt = checkedResume(resumePath(root, draft), draft)
        require(record.keySet() == setOf("version", "source_request_id", "source_body_sha256", "resume_request_id"))
        require(
            strictLong(record.opt("version")) == 1L && record.opt("source_request_id") == draft.attempt.requestId &&
                record.opt("source_body_sha256") == draft.bodyHash && record.opt("resume_request_id") == attempt.requestId,
        )
        // Reads the linked attempt's own draft file, named from that attempt's request id.
        val completed = read(destination(root, attempt), attempt.accountId, attempt.companyId, attempt.membershipId)
        require(completed.attempt.bodyText() == attempt.bodyText() && completed.attempt.expectedVersion == attempt.expectedVersion)
        return true
    }

    /** Registra que el borrador quedó sustituido por su intento vinculado, ya rechazado y guardado. */
    fun completeRejected(draft: StandaloneRejectedDraft) {
        val root = root()
        val source = draft.attempt
        val lock = root.resolve(destination(root, source).fileName.toString() + ".lock")
        JournalFileLocks.withFileLock(lock) {
            val current = read(destination(root, source), source.accountId, source.companyId, source.membershipId)
            require(current.bodyHash == draft.bodyHash && current.attempt.bodyText() == source.bodyText())
            val attempt = checkedResume(resumePath(root, current), current)
            // Requires the linked attempt to have been staged already as a rejected draft; read
            // throws when its file is missing.
            val replacement = read(destination(root, attempt), attempt.accountId, attempt.companyId, attempt.membershipId)
            require(replacement.attempt.bodyText() == attempt.bodyText() && replacement.attempt.expectedVersion == attempt.expectedVersion)
            val path = supersededPath(root, current)
            // Repeating the call succeeds only when the existing record still validates.
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                require(checkedSuperseded(root, current))
                return@withFileLock
            }
            val record = JSONObject()
                .put("version", 1).put("source_request_id", source.requestId)
                .put("source_body_sha256", current.bodyHash)
                .put("resume_request_id", attempt.requestId).toString()
            // Uses the same temporary-file, force and atomic-move sequence as the other writers;
            // the record stays far below the 8,192-byte read limit.
            val temp = Files.createTempFile(root, ".superseded-circuit-", ".tmp")
            try {
                FileChannel.open(temp, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { c ->
                    val bytes = StandardCharsets.UTF_8.encode(record)
                    while (bytes.hasRemaining()) c.write(bytes)
                    c.force(true)
                }
                Files.move(temp, path, StandardCopyOption.ATOMIC_MOVE)
                require(checkedSuperseded(root, current))
            } finally {
                Files.deleteIfExists(temp)
            }
        }
    }

    // Lists a membership's drafts that have neither a completion nor a superseded record, each
    // with its path.
    fun listOpen(accountId: Long, companyId: Long, membershipId: Long): List<Pair<Path, StandaloneRejectedDraft>> {
        // The ids must be positive because they form the name prefix; the trailing dash keeps
        // "7-3-12-" from matching "7-3-120-" files.
        require(accountId > 0L && companyId > 0L && membershipId > 0L)
        val root = root()
        val prefix = "$accountId-$companyId-$membershipId-"
        val names = Files.list(root).use { stream ->
            stream.filter {
                // Keeps draft files only: companion records are excluded by suffix, and lock and
                // temporary files do not end in ".json" or do not carry the prefix.
                val n = it.fileName.toString()
                n.startsWith(prefix) && n.endsWith(".json") &&
                    !n.endsWith(".resume.json") &&
                    !n.endsWith(".completed.json") &&
                    !n.endsWith(".superseded.json")
            }.sorted().limit(1_001).toList()
        }
        require(names.size <= 1_000) { "Hay demasiados borradores; contacta con soporte." }
        // Each file goes through load, so one invalid draft or record makes the whole listing
        // throw.
        return names.mapNotNull { path ->
            val draft = load(path, accountId, companyId, membershipId)
            if (checkedCompletion(root, draft) == null && !checkedSuperseded(root, draft)) path to draft else null
        }
    }

    /** Guarda el rechazo solo tras verificar su recibo. */
    fun stage(attempt: StandaloneCircuitAttempt, response: JSONObject): Path {
        val rejection = verifyStandaloneRejection(attempt, response)
        val root = root()
        val destination = destination(root, attempt)
        val lockPath = root.resolve(destination.fileName.toString() + ".lock")
        require(!Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(lockPath, LinkOption.NOFOLLOW_LINKS))
        return JournalFileLocks.withFileLock(lockPath) {
            // Staging the same rejection again returns the existing path; a draft with a different
            // body, version, hash or code throws instead.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                val existing = read(destination, attempt.accountId, attempt.companyId, attempt.membershipId)
                require(
                    existing.attempt.bodyText() == attempt.bodyText() &&
                        existing.attempt.expectedVersion == attempt.expectedVersion &&
                        existing.bodyHash == rejection.bodyHash &&
                        existing.code == rejection.code
                ) { "El borrador existente no coincide; no se libera el intento." }
                return@withFileLock destination
            }
            val record = JSONObject()
                .put("version", 1)
                .put("account_id", attempt.accountId)
                .put("company_id", attempt.companyId)
                .put("membership_id", attempt.membershipId)
                .put("request_id", attempt.requestId)
                .put("expected_version", attempt.expectedVersion)
                .put("body_json", attempt.bodyText())
                .put("body_sha256", rejection.bodyHash)
                .put("code", rejection.code)
                .put("message", rejection.message)
                .put("receipt_json", response.toString())
                .toString()
            // Uses the same 1,100,000-byte limit that read applies.
            require(record.toByteArray(StandardCharsets.UTF_8).size <= 1_100_000)
            val temporary = Files.createTempFile(root, ".rejected-circuit-", ".tmp")
            try {
                FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
                    val bytes = StandardCharsets.UTF_8.encode(record)
                    while (bytes.hasRemaining()) channel.write(bytes)
                    channel.force(true)
                }
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE)
                // Reads the file back so that the stored draft passes the same checks as any later
                // load.
                val stored = read(destination, attempt.accountId, attempt.companyId, attempt.membershipId)
                require(
                    stored.attempt.bodyText() == attempt.bodyText() &&
                        stored.attempt.expectedVersion == attempt.expectedVersion &&
                        stored.bodyHash == rejection.bodyHash && stored.code == rejection.code,
                )
                destination
            } finally {
                Files.deleteIfExists(temporary)
            }
        }
    }
}
