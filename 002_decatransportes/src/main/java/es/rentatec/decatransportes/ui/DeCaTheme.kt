/*
 * Wraps content in a light Material 3 scheme built from the kit's tokens: a blue primary, ink for
 * secondary and text, white surfaces on the app background, muted variant text and a dark red
 * error colour.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The program's Material theme; the entry screens copy its scheme and override their roles. */
@Composable
fun DeCaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = brandBlue,
            onPrimary = Color.White,
            secondary = brandInk,
            onSecondary = Color.White,
            background = appBackground,
            onBackground = brandInk,
            surface = Color.White,
            onSurface = brandInk,
            onSurfaceVariant = textMuted,
            error = Color(0xFFC62828),
        ),
        content = content,
    )
}
