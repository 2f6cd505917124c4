/*
 * Builds an import plan by having the bulk importer discover what the chosen files contain
 * relative to the archive, with progress mirrored into a state flow.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoBulkProgress
import es.rentatec.decatransportes.tachograph.TachoImportPlan
import es.rentatec.decatransportes.tachograph.TachographArchive
import es.rentatec.decatransportes.tachograph.TachographBulkImport

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun selectImportPlan(
    archive: TachographArchive,
    files: List<File>,
    cancel: AtomicBoolean,
    importProgressFlow: MutableStateFlow<TachoBulkProgress?>
): TachoImportPlan = TachographBulkImport.discover(
    archive,
    files,
    cancel
) { importProgressFlow.value = it }
