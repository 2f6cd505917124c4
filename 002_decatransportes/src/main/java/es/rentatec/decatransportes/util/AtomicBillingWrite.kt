package es.rentatec.decatransportes.util

import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * Replaces a billing journal or draft file as a whole: the text goes to a scratch file beside the
 * target, is forced to disk, then moved over the target, so a reader never sees half a file.
 */
internal fun atomicBillingWrite(target: Path, text: String) {
    val directory = target.toAbsolutePath().parent
    Files.createDirectories(directory)
    val scratch = Files.createTempFile(directory, ".billing-", ".tmp")
    try {
        FileChannel.open(scratch, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
            val bytes = StandardCharsets.UTF_8.encode(text)
            while (bytes.hasRemaining()) channel.write(bytes)
            channel.force(true)
        }
        try {
            Files.move(scratch, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(scratch, target, StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        Files.deleteIfExists(scratch)
    }
}
