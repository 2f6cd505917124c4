package es.rentatec.decatransportes.ui

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.ProductModule

private val EntryPrimary = Color(0xFF1565E8)

@Composable
fun ModuleChooser(onChoose: (ProductModule) -> Unit) {
    // The chooser content always renders inside the entry theme.
    VultorEntryTheme { ModuleChooserContent(onChoose) }
}

/** Contenido de home con barra de scroll visible para recorrer todo el texto. */
@Composable
private fun EntryScrollableContent(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One scroll state drives both the column and the scrollbar adapter, so the thumb follows the
    // content.
    val scroll = rememberScrollState()
    Box(modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(end = 12.dp),
            Arrangement.Top,
            Alignment.CenterHorizontally,
            content = content,
        )
        // Declared after the column so it is drawn on top of the text.
        VerticalScrollbar(
            adapter = androidx.compose.foundation.rememberScrollbarAdapter(scroll),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(7.dp),
            style = LocalScrollbarStyle.current.copy(
                thickness = 5.dp,
                unhoverColor = Color(0xFFAEBED0).copy(alpha = 0.45f),
                hoverColor = EntryPrimary.copy(alpha = 0.65f),
            ),
        )
    }
}
