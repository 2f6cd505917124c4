/*
 * Composables for the passenger reports dashboard that show a saved report's name and folder with
 * buttons to open it or reveal it, and that draw one filter chip per report view. savedReportInfo
 * lays out the file details and hands the buttons to exportButtons inside a FlowRow. Both button
 * actions pass any failure message to setExportError along with the caller's exportError state.
 * tabChips reads the current view through selectedView and hands clicks to onTabSelected with the
 * same view state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.DesktopFiles
import es.rentatec.decatransportes.util.PassengerReportView
import java.io.File

/**
 * As a FlowRowScope extension, this can only be called inside a FlowRow, as savedReportInfo does.
 */
@Composable
private fun FlowRowScope.exportButtons(file: File, exportError: MutableState<String>) {
    // Failures to open the report or its folder are shown as an export error instead of crashing.
    val openFile: () -> Unit = {
        runCatching { DesktopFiles.openFile(file) }
            .onFailure { setExportError(exportError, it.message.orEmpty()) }
    }
    // A failure whose message is null is passed on as empty text through orEmpty.
    val revealFile: () -> Unit = {
        runCatching { DesktopFiles.revealFile(file) }
            .onFailure { setExportError(exportError, it.message.orEmpty()) }
    }
    TextButton(
        onClick = openFile,
    ) { Text("Abrir") }
    TextButton(
        onClick = revealFile,
    ) { Text("Carpeta") }
}

@Composable
private fun savedReportInfo(file: File, exportError: MutableState<String>) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            text = "Informe guardado: ${file.name}",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = BrandNavy,
        )
        Text(
            text = file.parent,
            fontSize = 11.sp,
            color = TextMuted,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            exportButtons(file, exportError)
        }
    }
}

@Composable
private fun FlowRowScope.tabChips(view: MutableState<PassengerReportView>) {
    // The chips follow the declaration order of the enum entries, and each chip checks on its own
    // whether it is the selected view.
    PassengerReportView.entries.forEach { tab ->
        val selected = selectedView(view) == tab
        FilterChip(
            selected = selected,
            onClick = { onTabSelected(tab, view) },
            label = { tabChipLabel(tab) },
            modifier = Modifier.testTag("reports-tab-${tab.name.lowercase()}"),
        )
    }
}
