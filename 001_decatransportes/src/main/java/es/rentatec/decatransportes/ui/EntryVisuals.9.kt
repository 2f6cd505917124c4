package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private val EntryBorder = Color(0xFFDFE6EF)
private val EntryBackground = Color(0xFFF3F6FA)

// Header surface, divider, then the module content filling the remaining height.
@Composable
private fun moduleEntryFrameContent(
    busy: Boolean,
    onBackToChooser: () -> Unit,
    moduleLabel: String,
    content: @Composable () -> Unit
) {
    // fillMaxSize gives the column a bounded height; without it the weighted content box below has
    // no remainder to fill.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EntryBackground)
    ) {
        Surface(
            color = Color.White
        ) {
            moduleEntryFrameSurfaceContent(
                busy = busy,
                onBackToChooser = onBackToChooser,
                moduleLabel = moduleLabel
            )
        }
        HorizontalDivider(color = EntryBorder)
        // weight(1f) gives the content only the height left after the header and divider, so the
        // header is never pushed off screen.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
