/*
 * Returns the archive's item list by delegating to list(); the CoroutineScope receiver goes
 * unused.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachographArchive
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadArchiveList(archive: TachographArchive): List<TachoArchiveItem> {
    return archive.list()
}
