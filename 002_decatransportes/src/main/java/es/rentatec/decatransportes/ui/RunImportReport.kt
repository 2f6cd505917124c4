/*
 * Runs a bulk import of an already built plan against the archive and publishes each progress
 * update into a state flow for observers.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoBulkProgress
import es.rentatec.decatransportes.tachograph.TachoBulkReport
import es.rentatec.decatransportes.tachograph.TachoImportPlan
import es.rentatec.decatransportes.tachograph.TachographArchive
import es.rentatec.decatransportes.tachograph.TachographBulkImport

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun runImportReport(
    archive: TachographArchive,
    plan: TachoImportPlan,
    cancel: AtomicBoolean,
    importProgressFlow: MutableStateFlow<TachoBulkProgress?>
): TachoBulkReport =
    TachographBulkImport.importPlan(
        archive,
        plan,
        cancel
    ) { importProgressFlow.value = it }
