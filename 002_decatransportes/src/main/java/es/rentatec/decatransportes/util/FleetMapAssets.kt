/*
 * Unpacks the bundled map page into a folder named after its content and returns a file URL to its
 * index.html. pageUrl reads all six resources and hashes them, then writes only the files that are
 * missing or differ. Repeated calls therefore mostly just compare bytes.
 */
package es.rentatec.decatransportes.util

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Arrays

/** Copia los recursos del mapa a un directorio local identificado por su hash y reutilizable. */
object FleetMapAssets {
    private val resourceNames = listOf(
        "index.html", "fleet-map.js", "fleet-map.css",
        "maplibre-gl.js", "maplibre-gl.css", "MAPLIBRE-LICENSE.txt"
    )

    @Synchronized
    fun pageUrl(): String {
        // A missing resource stops the call with an error before anything is written.
        val sources = resourceNames.associateWith { name ->
            javaClass.getResourceAsStream("/fleet-map/$name")
                ?.use { it.readBytes() }
                ?: error("Falta un recurso del mapa: $name")
        }
        val hash = MessageDigest.getInstance("SHA-256")
        sources.forEach { (name, bytes) ->
            hash.update(name.toByteArray(Charsets.UTF_8))
            // The zero byte separates each name from its content, so moving bytes between a name
            // and its content changes the hash.
            hash.update(0)
            hash.update(bytes)
        }
        // Keeps the first 12 of the 32 digest bytes, which gives a 24-character hex folder name.
        // Any change to a resource gives a new folder.
        val version = hash.digest().take(12)
            .joinToString("") { "%02x".format(it) }
        // Falls back to user.home, which FiscalTestRuntime.initialize may have redirected.
        val base = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
            ?: System.getProperty("user.home")
        val directory = File(base, "RentaTec/fleet-map/$version")
        Files.createDirectories(directory.toPath())
        sources.forEach { (name, bytes) ->
            val target = File(directory, name).toPath()
            if (!Files.isRegularFile(target) || !Arrays.equals(Files.readAllBytes(target), bytes)) {
                // Writing a temporary file and then moving it over the target avoids half-written
                // files where atomic moves are supported. The fallback move is not atomic.
                val temporary = Files.createTempFile(directory.toPath(), "map-", ".tmp")
                try {
                    Files.write(temporary, bytes)
                    try {
                        Files.move(
                            temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
                        )
                    } catch (_: AtomicMoveNotSupportedException) {
                        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
                    }
                } finally {
                    // After a successful move the temporary path no longer exists, so this only
                    // cleans up after a failure.
                    Files.deleteIfExists(temporary)
                }
            }
        }
        return File(directory, "index.html").toURI().toASCIIString()
    }
}
