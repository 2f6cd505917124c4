package es.rentatec.decatransportes.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.loadImageBitmap

internal val EntryInk = Color(0xFF102038)
internal val EntryMuted = Color(0xFF63738A)
internal val EntryPrimary = Color(0xFF1565E8)
internal val EntryBorder = Color(0xFFDFE6EF)
internal val EntryBackground = Color(0xFFF3F6FA)
private val EntryCyan = Color(0xFF45D8EF)
private val EntryFreight = Color(0xFF086C83)
private val EntrySoftBlue = Color(0xFFEBF2FF)

@Composable
internal fun VultorEntryTheme(content: @Composable () -> Unit) {
    // Copying the enclosing scheme keeps every role not listed here, such as error and tertiary,
    // as the outer theme sets it.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = EntryPrimary,
            onPrimary = Color.White,
            primaryContainer = EntrySoftBlue,
            onPrimaryContainer = Color(0xFF144EA5),
            secondary = EntryInk,
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFEAF3F7),
            onSecondaryContainer = Color(0xFF0B536A),
            background = EntryBackground,
            onBackground = EntryInk,
            surface = Color.White,
            onSurface = EntryInk,
            surfaceVariant = Color(0xFFF0F4FA),
            onSurfaceVariant = EntryMuted,
            outline = Color(0xFFAFBFD2),
            outlineVariant = EntryBorder,
        ),
        content = content,
    )
}

// Loads a bundled image once per resource name and wraps it in a high-quality painter.
@Composable
private fun rememberEntryArtwork(resource: String): Painter =
    remember(resource) {
        // The leading slash resolves the name from the classpath root, not from the package of
        // EntryArtworkResource. A missing resource throws IllegalStateException naming it, and use
        // closes the stream after decoding, even if decoding throws.
        checkNotNull(EntryArtworkResource::class.java.getResourceAsStream("/$resource")) {
            "Falta el recurso de entrada $resource"
        }.use(::loadImageBitmap)
    }.let { remember(it) { BitmapPainter(it, filterQuality = FilterQuality.High) } }
