/*
 * Forwards one archive item and its state holders to tachographCompanyScreenDisplay, giving
 * ArchiveOperationAction a suspending entry point to run inside its screen operation.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachoOverview
import es.rentatec.decatransportes.tachograph.TachoTechnicalReport
import es.rentatec.decatransportes.tachograph.TachographArchive

suspend fun displayArchiveItem(
    item: TachoArchiveItem,
    listState: LazyListState,
    selected: MutableState<TachoArchiveItem?>,
    overview: MutableState<TachoOverview?>,
    technicalReport: MutableState<TachoTechnicalReport?>,
    archive: TachographArchive,
    archiveOpen: MutableState<Boolean>,
) {
    // Named arguments keep each value bound to the right parameter, whatever order
    // tachographCompanyScreenDisplay declares them in. Here item is passed last, although this
    // function lists it first.
    tachographCompanyScreenDisplay(
        listState = listState,
        selected = selected,
        overview = overview,
        technicalReport = technicalReport,
        archive = archive,
        archiveOpen = archiveOpen,
        item = item,
    )
}
