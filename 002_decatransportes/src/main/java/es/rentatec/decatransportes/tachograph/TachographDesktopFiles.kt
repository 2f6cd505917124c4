/*
 * Opens Swing file dialogs to pick tachograph originals, a folder holding them, or an export
 * target. Each dialog starts in initialDirectory and, when approved, stores a folder in
 * lastDirectory for the next dialog. Cancelling returns an empty list or null and leaves
 * lastDirectory unchanged.
 */
package es.rentatec.decatransportes.tachograph

import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * File choosers shared by the archive tool and the company screen. The last folder used is offered
 * again, so repeated imports from one drive start there.
 */
object TachographDesktopFiles {
    /**
     * Volatile, so a folder saved on one thread is seen by the next dialog opened on another.
     */
    @Volatile
    private var lastDirectory: File? = null

    /**
     * Falls back to the home folder when the saved folder no longer exists, and gives null when
     * neither is a directory.
     */
    fun initialDirectory(): File? =
        lastDirectory?.takeIf { it.isDirectory } ?: File(System.getProperty("user.home")).takeIf { it.isDirectory }

    fun chooseOriginals(): List<File> {
        val chooser = JFileChooser(initialDirectory())
        chooser.dialogTitle = "Seleccionar originales de tacógrafo"
        chooser.fileSelectionMode = JFileChooser.FILES_ONLY
        chooser.isMultiSelectionEnabled = true
        chooser.fileFilter = FileNameExtensionFilter("Originales de tacógrafo (.ddd, .tgd, .c1b, .v1b)", "ddd", "tgd", "c1b", "v1b")
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return emptyList()
        // Uses the single selection when the multi-selection array is empty.
        val files = chooser.selectedFiles.toList().ifEmpty { listOfNotNull(chooser.selectedFile) }
        files.firstOrNull()?.parentFile?.let { lastDirectory = it }
        return files
    }

    fun chooseOriginalFolder(): File? {
        val chooser = JFileChooser(initialDirectory())
        chooser.dialogTitle = "Seleccionar carpeta o unidad con originales"
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
        // Remembers the chosen folder itself, not its parent.
        return chooser.selectedFile?.also { lastDirectory = it }
    }

    fun chooseExport(name: String): File? {
        val chooser = JFileChooser(initialDirectory())
        chooser.dialogTitle = "Exportar original"
        chooser.fileSelectionMode = JFileChooser.FILES_ONLY
        // Preselects the suggested name inside the starting folder.
        chooser.selectedFile = File(initialDirectory(), name)
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        return chooser.selectedFile?.also { lastDirectory = it.parentFile }
    }
}
