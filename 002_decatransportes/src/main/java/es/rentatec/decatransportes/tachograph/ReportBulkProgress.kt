/*
 * Callback object that passes each TachoBulkProgress update unchanged to the window's bulkProgress
 * method.
 */
package es.rentatec.decatransportes.tachograph

internal class ReportBulkProgress(
    private val window: TachographArchiveWindow,
) : (TachoBulkProgress) -> Unit {
    override fun invoke(progress: TachoBulkProgress) {
        window.bulkProgress(progress)
    }
}
