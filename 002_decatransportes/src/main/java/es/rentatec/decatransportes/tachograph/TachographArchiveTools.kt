/*
 * Builds and shows a modal archive window on the Swing event thread, running it directly when
 * already there and otherwise blocking through invokeAndWait.
 */
package es.rentatec.decatransportes.tachograph

import javax.swing.SwingUtilities

object TachographArchiveTools {
    fun open(archive: TachographArchive) {
        val action = Runnable {
            TachographArchiveWindow(archive).apply {
                isModal = true
                isVisible = true
            }
        }
        if (SwingUtilities.isEventDispatchThread()) {
            action.run()
        } else {
            SwingUtilities.invokeAndWait(action)
        }
    }
}
