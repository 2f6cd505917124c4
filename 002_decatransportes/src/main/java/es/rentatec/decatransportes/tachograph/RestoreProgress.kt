/*
 * Callback object that forwards each (current, total) progress report to the window's progressAt.
 */
package es.rentatec.decatransportes.tachograph

internal class RestoreProgress(private val window: TachographArchiveWindow) : (Int, Int) -> Unit {
    override fun invoke(current: Int, total: Int) {
        window.progressAt(current, total)
    }
}
