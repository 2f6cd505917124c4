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
            primary = Color(0xFF1565E8),
            onPrimary = Color.White,
            secondary = Color(0xFF102038),
            onSecondary = Color.White,
            background = Color(0xFFF3F6FA),
            onBackground = Color(0xFF102038),
            surface = Color.White,
            onSurface = Color(0xFF102038),
            onSurfaceVariant = Color(0xFF63738A),
            error = Color(0xFFC62828),
        ),
        content = content,
    )
}
