/*
 * Picks one itinerary file through a native load dialog shown on the Swing event dispatch thread,
 * then parses its UTF-8 text with CircuitItineraryImport.parse. The Runnable hands the chosen path
 * back to the caller through the captured selected variable.
 */
package es.rentatec.decatransportes.util

import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.io.File

import javax.swing.SwingUtilities

object CircuitItineraryFiles {
    fun chooseAndRead(): ImportedCircuitItinerary? {
        var selected: File? = null
        val action = Runnable {
            val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
            // FileDialog only takes a Frame or Dialog owner, so a hidden window or one of another
            // kind falls back to the last showing Frame, which may be null.
            val owner = if (focused?.let { it.isShowing && (it is Frame || it is Dialog) } == true) {
                focused
            } else {
                Window.getWindows().lastOrNull { it is Frame && it.isShowing }
            }
            val dialog = when (owner) {
                is Dialog -> FileDialog(
                    owner,
                    "Cargar itinerario de circuito",
                    FileDialog.LOAD
                )
                else -> FileDialog(
                    owner as? Frame,
                    "Cargar itinerario de circuito",
                    FileDialog.LOAD
                )
            }
            try {
                dialog.directory = File(System.getProperty("user.dir")).absolutePath
                dialog.file = "*.json"
                dialog.isMultipleMode = false
                dialog.setLocationRelativeTo(owner)
                // The modal dialog blocks here until it is closed; cancelling leaves file null, so
                // selected stays null.
                dialog.isVisible = true
                selected = dialog.file?.let { File(dialog.directory, it) }
            } finally {
                dialog.dispose()
            }
        }
        // The file dialog has to be shown on the Swing event dispatch thread.
        if (SwingUtilities.isEventDispatchThread()) {
            action.run()
        } else {
            // invokeAndWait blocks until the action has run, so selected is assigned before it is
            // read below.
            SwingUtilities.invokeAndWait(action)
        }

        // Cancelling returns null, while a directory or a file over 262144 bytes throws
        // IllegalArgumentException before anything is read.
        return selected?.let { file ->
            require(file.isFile && file.length() <= 256 * 1024) {
                "Elige un archivo JSON de itinerario de hasta 256 KB."
            }
            CircuitItineraryImport.parse(file.readText(Charsets.UTF_8))
        }
    }
}
