/*
 * Keeps one JSON file per account, company and invoice that holds a payment request, so that a
 * send whose outcome is unknown stays on disk. save writes the entry under a file lock only when
 * none exists. submit marks the entry uncertain before calling send and clears it when send
 * returns. On failure, submit clears it only if it was not already uncertain and the error is a
 * preflight failure or one of the listed client rejections. load checks size, version, account,
 * company and invoice before returning the request, and clear refuses to delete an entry with a
 * different key.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.api.InvoicePaymentRequest
import es.rentatec.decatransportes.api.InvoicePreflightException
import es.rentatec.decatransportes.model.InvoicePaymentsData
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject

class InvoicePaymentJournal(
    private val directory: Path = Path.of(
        System.getenv("APPDATA") ?: System.getProperty("user.home"),
        "RentaTec", "invoice-payment-pending"
    )
) {
    private fun file(accountId: Long, companyId: Long, invoiceId: Long): Path {
        // Only positive ids are accepted, so a name such as 5-2-40.json never holds a zero or a
        // minus sign.
        require(accountId > 0 && companyId > 0 && invoiceId > 0)
        return directory.resolve("$accountId-$companyId-$invoiceId.json")
    }

    fun load(accountId: Long, companyId: Long, invoiceId: Long): InvoicePaymentRequest? {
        val target = file(accountId, companyId, invoiceId)
        if (!Files.exists(target)) return null
        // Files larger than 64 KiB are rejected before they are parsed.
        require(Files.size(target) <= 65_536) { "El movimiento pendiente necesita revisión." }
        val record = JSONObject(Files.readString(target, StandardCharsets.UTF_8))
        // optInt and optLong return 0 for missing keys, so an entry lacking a version or account
        // fails this check.
        require(record.optInt("journal_version") == 1 && record.optLong("account_id") == accountId) {
            "El movimiento no pertenece a esta cuenta."
        }
        val operation = InvoicePaymentRequest.restore(record.getJSONObject("operation"))
        require(operation.companyId == companyId && operation.invoiceId == invoiceId) {
            "El movimiento no pertenece a esta empresa y factura."
        }
        return operation
    }

    fun save(accountId: Long, request: InvoicePaymentRequest) {
        val target = file(accountId, request.companyId, request.invoiceId)
        Files.createDirectories(directory)
        // The lock file sits in the symlink-resolved directory, named after the entry with .lock
        // appended.
        val lock = directory.toRealPath().resolve("${target.fileName}.lock")
        JournalFileLocks.withFileLock(lock) {
            val current = load(accountId, request.companyId, request.invoiceId)
            // An existing entry must carry an identical body and is then left untouched, so an
            // uncertain flag set by an earlier submit survives.
            require(current == null || current.body().similar(request.body())) { "Recupera primero el movimiento pendiente." }
            if (current == null) atomicBillingWrite(
                target,
                JSONObject()
                    .put("journal_version", 1)
                    .put("account_id", accountId)
                    .put("uncertain", false)
                    .put("operation", request.body())
                    .toString()
            )
        }
    }

    fun submit(
        accountId: Long,
        request: InvoicePaymentRequest,
        send: (InvoicePaymentRequest) -> InvoicePaymentsData
    ): InvoicePaymentsData {
        val target = file(accountId, request.companyId, request.invoiceId)
        Files.createDirectories(directory)
        val lock = directory.toRealPath().resolve("${target.fileName}.lock")
        return JournalFileLocks.withSubmissionLock(lock) {
            save(accountId, request)
            val record = JSONObject(Files.readString(target, StandardCharsets.UTF_8))
            // A missing flag defaults to true, so an entry without it is treated as possibly sent.
            val wasUncertain = record.optBoolean("uncertain", true)
            // The entry is marked uncertain before send, so any failure or crash during send
            // leaves it saying the request may have arrived.
            atomicBillingWrite(target, record.put("uncertain", true).toString())
            try {
                send(request).also { clear(accountId, request) }
            } catch (error: Throwable) {
                // exposed is true only for a structured 4xx DecaApiException whose code is in this
                // set.
                val exposed = error is DecaApiException &&
                    error.structuredRejection &&
                    error.status in 400..499 &&
                    error.code in setOf(
                        "payment_validation",
                        "unauthorized",
                        "invalid_token",
                        "owner_required",
                        "company_access_denied",
                        "subscription_required"
                    )
                // An entry that was uncertain before this attempt is kept even on these errors,
                // and any other error keeps the entry too.
                if (!wasUncertain && (error is InvoicePreflightException || exposed)) clear(accountId, request)
                throw error
            }
        }
    }

    fun clear(accountId: Long, request: InvoicePaymentRequest) {
        val target = file(accountId, request.companyId, request.invoiceId)
        Files.createDirectories(directory)
        val lock = directory.toRealPath().resolve("${target.fileName}.lock")
        JournalFileLocks.withFileLock(lock) {
            val current = load(accountId, request.companyId, request.invoiceId)
            // Entries are matched by key rather than by the full body, and a missing entry makes
            // clear a no-op.
            require(current == null || current.key == request.key) { "Se conserva otro movimiento pendiente." }
            Files.deleteIfExists(target)
        }
    }
}
