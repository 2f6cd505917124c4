/*
 * Checks the target with the archive first, then copies the stored file there and returns the
 * result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File

internal suspend fun copyStoredArtifact(archive: InvoiceElectronicArchive, target: File, stored: File): File {
    archive.requireExternalDestination(target)
    return copyElectronicArtifact(stored, target)
}
