/*
 * Suspends until the given tachograph archive lists its items, and returns that list unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachographArchive

internal suspend fun runImportArchiveList(
    archive: TachographArchive
): List<TachoArchiveItem> = archive.list()
