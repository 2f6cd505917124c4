package es.rentatec.decatransportes.tachograph

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * Writes an export, report or package beside its target and publishes it under the final name only
 * after the writer finished, the copy was flushed to disk and no link stands at the target.
 */
object TachographSafeOutput {
    fun publish(target: File, write: (File) -> Unit) {
        val parent = target.absoluteFile.parentFile
            ?: throw IOException("Elige una carpeta de destino válida.")
        if (!Files.isDirectory(parent.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw IOException("La carpeta de destino no existe o es un enlace.")
        }
        if (Files.isSymbolicLink(target.toPath()) || target.isDirectory) {
            throw IOException("El destino es un enlace o una carpeta; elige otro nombre de archivo.")
        }
        val staged = Files.createTempFile(parent.toPath(), ".${target.name.take(40)}.", ".${target.extension.ifBlank { "tmp" }}")
        try {
            write(staged.toFile())
            FileChannel.open(staged, StandardOpenOption.WRITE).use { it.force(true) }
            try {
                Files.move(staged, target.absoluteFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(staged, target.absoluteFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            Files.deleteIfExists(staged)
        }
    }
}
