/*
 * Shows a Compose dialog that displays either a "documentation in preparation" notice or a
 * producer's declaration, which can be copied to the clipboard or saved as a .txt file. The dialog
 * takes its content from the supplied state or from FiscalDocumentation.load(). Both buttons go
 * through perform, which runs the action on the IO dispatcher. While the action runs, a shared
 * busy flag disables the buttons and blocks closing the dialog, and a notice reports the outcome.
 * saveFiscalDocumentationText asks for a target on the Swing event thread, then writes through a
 * temporary file in the same folder.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.util.FiscalDocumentation
import es.rentatec.decatransportes.util.FiscalDocumentationState

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FiscalDocumentationDialog(
    onDismiss: () -> Unit,
    supplied: FiscalDocumentationState? = null,
    copyText: (String) -> Unit = { text ->
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        clipboard.setContents(StringSelection(text), null)
    },
    saveText: (String) -> Boolean = { text -> saveFiscalDocumentationText(text) },
) {
    // Keyed on supplied, so load runs only when that argument changes, not on every recomposition.
    val document = remember(supplied) { supplied ?: FiscalDocumentation.load() }
    val scope = rememberCoroutineScope()
    // This single flag is read by both action buttons, the close button and the dismiss request,
    // so nothing can close the dialog while an action runs.
    val busy = remember { mutableStateOf(false) }
    // An empty notice hides the notice line, because the check below uses isNotBlank.
    val notice = remember { mutableStateOf("") }
    val viewport = currentDialogViewport()

    // The dialog is capped at the viewport height, and the scroll area subtracts 220 dp from it: a
    // 600 dp viewport gives 380 dp, while a 300 dp viewport gives 80 dp, which is raised to 120
    // dp.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            Button(onClick = onDismiss, enabled = !busy.value) { Text("Cerrar") }
        },
        modifier = Modifier
            .widthIn(max = 700.dp)
            .heightIn(max = viewport.height),
        title = { Text("Documentación fiscal") },
        text = {
            // Leave room for the title and buttons, but never shrink below 120 dp.
            DialogScrollArea(maxHeight = (viewport.height - 220.dp).coerceAtLeast(120.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
                    when (document) {
                        FiscalDocumentationState.Preparation -> {
                            Text("Documentación fiscal en preparación", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Esta versión todavía no incorpora una declaración responsable " +
                                    "suscrita del productor disponible para consulta."
                            )
                        }

                        is FiscalDocumentationState.Declaration -> {
                            Text("Declaración responsable del productor", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "${document.producer} · Suscrita el ${document.subscribedOn}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                OutlinedButton(
                                    onClick = {
                                        perform(scope, busy, notice, "Texto copiado.") {
                                            // copyText returns Unit, so success is reported as
                                            // true unless it throws. The copy runs on
                                            // Dispatchers.IO, not on the UI thread.
                                            copyText(document.text)
                                            true
                                        }
                                    },
                                    enabled = !busy.value,
                                ) { Text("Copiar texto") }
                                OutlinedButton(
                                    onClick = {
                                        perform(scope, busy, notice, "Documento guardado.") {
                                            // The Boolean result decides the notice: a cancelled
                                            // chooser returns false, which leaves the notice empty
                                            // rather than claiming the file was saved.
                                            saveText(document.text)
                                        }
                                    },
                                    enabled = !busy.value,
                                ) { Text("Guardar .txt") }
                            }

                            // Lets the user select and copy part of the declaration by hand.
                            SelectionContainer {
                                Text(document.text, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }

                    if (notice.value.isNotBlank()) {
                        Text(notice.value, style = MaterialTheme.typography.bodySmall)
                    }
                    // Shown for both states.
                    Text(
                        "Consultar esta documentación no activa los envíos VERI*FACTU.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * Returns false if the user cancels or declines to overwrite, and true once the file is written.
 * I/O exceptions propagate; perform catches them.
 */
internal fun saveFiscalDocumentationText(text: String): Boolean {
    // Set inside the lambda, which may run on the event thread. invokeAndWait blocks until that
    // finishes, so the value is ready when it is read below.
    var selected: File? = null
    val choose = {
        val chooser = JFileChooser().apply {
            dialogTitle = "Guardar declaración responsable"
            fileFilter = FileNameExtensionFilter("Documento de texto", "txt")
            isAcceptAllFileFilterUsed = false
            selectedFile = File("RentaTec-1.9.29-declaracion-responsable.txt")
        }
        val result = chooser.showSaveDialog(null)
        if (result == JFileChooser.APPROVE_OPTION) {
            val target = chooser.selectedFile
            // For an existing file, answering No leaves selected null, so nothing is written.
            if (!target.exists() ||
                JOptionPane.showConfirmDialog(
                    null,
                    "El archivo ya existe. ¿Quieres reemplazarlo?",
                    "Guardar documento",
                    JOptionPane.YES_NO_OPTION,
                ) == JOptionPane.YES_OPTION
            ) selected = target
        }
    }
    // Swing dialogs must run on the event dispatch thread. When called from perform's IO thread,
    // this blocks that thread until the user closes the chooser.
    if (SwingUtilities.isEventDispatchThread()) choose() else SwingUtilities.invokeAndWait(choose)

    // Making the path absolute ensures parent is non-null even for a bare file name.
    val target = selected?.toPath()?.toAbsolutePath()?.normalize() ?: return false
    // Creating the temporary file in the target's own directory keeps the move on one filesystem,
    // so a rename can replace the target without exposing a half-written file.
    val temporary = Files.createTempFile(target.parent, ".rentatec-documento-", ".tmp")
    try {
        Files.write(temporary, text.toByteArray(Charsets.UTF_8))
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            // Fallback for filesystems that cannot rename atomically; the replacement is then not
            // atomic.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After a successful move the temporary path no longer exists, so this only removes
        // leftovers from a failed write or move.
        Files.deleteIfExists(temporary)
    }
    return true
}

private fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    message: String,
    action: () -> Boolean,
) {
    // Guards against a second click that arrives before recomposition disables the buttons.
    if (busy.value) return
    busy.value = true
    // Clears any earlier result so a stale message is not shown during the new action.
    notice.value = ""
    scope.launch {
        try {
            val ok = withContext(Dispatchers.IO) { action() }
            if (ok) notice.value = message
        } catch (_: Exception) {
            // Any exception, from either copying or saving, shows this one fixed message.
            notice.value = "No se pudo completar la copia del documento."
        } finally {
            // Resets busy on success, false results and exceptions alike, re-enabling the buttons
            // and dismissal.
            busy.value = false
        }
    }
}
