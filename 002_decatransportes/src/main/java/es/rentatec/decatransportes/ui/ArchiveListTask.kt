/*
 * Wraps a tachograph archive so its stored items can be listed from a coroutine through execute.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachographArchive

private class ArchiveListTask(private val archive: TachographArchive) {
    suspend fun execute(): List<TachoArchiveItem> = archive.list()
}
