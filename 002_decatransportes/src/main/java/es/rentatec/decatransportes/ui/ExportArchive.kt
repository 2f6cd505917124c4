/*
 * Exports an archived item to the given target file, identifying it to the archive only by its
 * hash.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachographArchive

import java.io.File

internal fun exportArchive(archive: TachographArchive, item: TachoArchiveItem, target: File) {
    archive.export(item.hash, target)
}
