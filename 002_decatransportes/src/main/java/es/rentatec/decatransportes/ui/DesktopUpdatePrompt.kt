package es.rentatec.decatransportes.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import es.rentatec.decatransportes.model.DesktopReleaseInfo
import es.rentatec.decatransportes.util.DesktopFiles

/** What the start does with the release the server reports: nothing, a prompt, or a block. */
internal enum class DesktopUpdateLevel { NONE, PROMPT, FORCED }

/**
 * The server compares the build the program sends with its release: a forced update blocks the
 * program, an available or required one is offered with its download link.
 */
internal fun desktopUpdateLevel(release: DesktopReleaseInfo?): DesktopUpdateLevel = when {
    release == null || !release.published -> DesktopUpdateLevel.NONE
    release.forceUpdate -> DesktopUpdateLevel.FORCED
    release.updateRequired || release.updateAvailable -> DesktopUpdateLevel.PROMPT
    else -> DesktopUpdateLevel.NONE
}

/**
 * Update prompt with the download link. A forced update cannot be dismissed: its second button
 * closes the program instead, unless the open workspace refuses ([exitBlocked] tells why).
 */
@Composable
internal fun DesktopUpdatePrompt(release: DesktopReleaseInfo, forced: Boolean, exitBlocked: String?, onDismiss: () -> Unit, onExit: () -> Unit) {
    AlertDialog(
        onDismissRequest = { if (!forced) onDismiss() },
        title = { Text(if (forced) "Actualización obligatoria" else "Nueva versión disponible") },
        text = {
            Text(
                buildString {
                    append("RentaTec ${release.version} (compilación ${release.build}) está disponible.")
                    if (forced) append(" Esta versión ya no se puede usar: instala la nueva para continuar.")
                    if (release.notes.isNotBlank()) append("\n\n${release.notes}")
                    if (exitBlocked != null) append("\n\n$exitBlocked")
                }
            )
        },
        confirmButton = { Button({ DesktopFiles.openUrl(release.downloadUrl) }) { Text("Descargar") } },
        dismissButton = {
            if (forced) TextButton(onExit) { Text("Salir") } else TextButton(onDismiss) { Text("Más tarde") }
        },
    )
}
