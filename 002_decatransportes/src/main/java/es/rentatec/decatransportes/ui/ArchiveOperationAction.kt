/*
 * Packages one archive item and a set of state holders into a no-argument callback object. Since
 * the class implements () -> Unit, an instance can be passed wherever a plain callback is
 * expected. Calling it hands the busy, notice, cancel, reading, verifying and importing values to
 * tachographCompanyScreenOperation, together with a block that shows the item. The MutableState
 * holders and the AtomicBoolean are shared references, so changes made through them reach the code
 * that built the action.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachoOverview
import es.rentatec.decatransportes.tachograph.TachoTechnicalReport
import es.rentatec.decatransportes.tachograph.TachographArchive

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope

class ArchiveOperationAction(
    private val item: TachoArchiveItem,
    private val listState: LazyListState,
    private val selected: MutableState<TachoArchiveItem?>,
    private val overview: MutableState<TachoOverview?>,
    private val technicalReport: MutableState<TachoTechnicalReport?>,
    private val archive: TachographArchive,
    private val archiveOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val noticeError: MutableState<Boolean>,
    private val cancel: AtomicBoolean,
    private val reading: MutableState<Boolean>,
    private val verifying: MutableState<Boolean>,
    private val importing: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Runs the display of the selected archive item as a tracked screen operation
        tachographCompanyScreenOperation(
            busy = busy,
            scope = scope,
            notice = notice,
            noticeError = noticeError,
            cancel = cancel,
            reading = reading,
            verifying = verifying,
            importing = importing,
        ) {
            // Because displayArchiveItem is a suspend function, the block parameter of
            // tachographCompanyScreenOperation must have a suspend function type.
            displayArchiveItem(item, listState, selected, overview, technicalReport, archive, archiveOpen)
        }
    }
}
