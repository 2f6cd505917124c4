/*
 * Serializes access to journal lock files in two layers: one of 64 striped in-process locks chosen
 * by path, then an operating-system lock on the file for other processes. A thread-local set lets
 * a thread re-enter a file lock it already holds, while a second set makes submissions
 * non-reentrant per file.
 */
package es.rentatec.decatransportes.util

import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock

/**
 * Bloquea accesos coherentes a archivos del diario.
 *
 * Combina un cerrojo en proceso con un lock real del sistema operativo sobre el archivo.
 */
internal object JournalFileLocks {
    private val stripes = Array(64) { ReentrantLock() }
    private val heldFileLocks = ThreadLocal.withInitial { mutableSetOf<String>() }
    private val activeSubmissions = ThreadLocal.withInitial { mutableSetOf<String>() }

    private fun key(path: Path): String = path.toAbsolutePath()
        .normalize()
        .toString()
        .lowercase(Locale.ROOT)

    fun <T> withLock(path: Path, action: () -> T): T {
        // The key is absolute, normalized and lower-cased, so paths differing only in case share a
        // stripe. Masking the sign bit keeps the index non-negative: a hash of -5 gives 2147483643
        // % 64 = 59.
        val stripe = stripes[(key(path).hashCode() and Int.MAX_VALUE) % stripes.size]
        stripe.lock()
        try {
            return action()
        } finally {
            stripe.unlock()
        }
    }

    fun <T> withFileLock(lockFile: Path, action: () -> T): T = withLock(lockFile) {
        val lockKey = key(lockFile)
        val heldByThisThread = heldFileLocks.get()
        // Re-entry skips FileChannel.lock, which would throw OverlappingFileLockException for a
        // region this JVM already holds.
        if (lockKey in heldByThisThread) return@withLock action()

        FileChannel.open(
            lockFile,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE
        ).use { channel ->
            channel.lock().use {
                heldByThisThread.add(lockKey)
                try { action() } finally {
                    heldByThisThread.remove(lockKey)
                    if (heldByThisThread.isEmpty()) heldFileLocks.remove()
                }
            }
        }
    }

    /**
     * Lock no reentrante para envíos: no puede entrar dos veces en el mismo hilo
     * para el mismo archivo.
     */
    fun <T> withSubmissionLock(lockFile: Path, action: () -> T): T = withFileLock(lockFile) {
        val lockKey = key(lockFile)
        val submissions = activeSubmissions.get()
        // A nested submission for the same file on the same thread fails here; other threads wait
        // on the stripe instead.
        check(submissions.add(lockKey)) {
            "Ya hay un envío en curso para esta cuenta y empresa."
        }
        try {
            action()
        } finally {
            submissions.remove(lockKey)
            if (submissions.isEmpty()) activeSubmissions.remove()
        }
    }
}
