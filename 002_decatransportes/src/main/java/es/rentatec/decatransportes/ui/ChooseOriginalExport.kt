/*
 * Asks chooseExport for a target file, suggesting a name built from the first 12 hash characters
 * plus ".ddd".
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachographDesktopFiles

import java.io.File

internal fun chooseOriginalExport(item: TachoArchiveItem): File? =
    TachographDesktopFiles.chooseExport("original-${item.hash.take(12)}.ddd")
