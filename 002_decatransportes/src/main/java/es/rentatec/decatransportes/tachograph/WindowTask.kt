/*
 * Runs an action on a SwingWorker thread, then on the event thread clears the window's busy flags,
 * resets its progress bar and passes the result to success.
 */
package es.rentatec.decatransportes.tachograph

import java.util.concurrent.ExecutionException
import javax.swing.SwingWorker

internal class WindowTask(
    private val action: () -> Any?,
    private val window: TachographArchiveWindow,
    private val success: (Any?) -> Unit,
) : SwingWorker<Any?, Any?>() {
    override fun doInBackground(): Any? = action()

    override fun done() {
        window.busy = false
        window.importing = false
        window.reviewing = false
        window.progress.isIndeterminate = false
        window.progress.string = "Preparado"
        window.updateControls()
        try {
            success(get())
        } catch (error: Exception) {
            // get wraps action failures in ExecutionException, so its cause is reported;
            // exceptions thrown by success itself are reported as they are.
            val root = if (error is ExecutionException) error.cause ?: error else error
            window.message(
                "NO SE HA COMPLETADO: ${root.message ?: root.javaClass.simpleName}" +
                    "\nNo se confirma un archivo o paquete que no haya superado la comprobación.",
            )
        }
    }
}
