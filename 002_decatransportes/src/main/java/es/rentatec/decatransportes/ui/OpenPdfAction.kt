/*
 * Binds one TruckDocument to the PDF callback as a no-argument action that passes it on.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.TruckDocument

internal class OpenPdfAction(
    private val onPdf: (TruckDocument) -> Unit,
    private val document: TruckDocument
) : () -> Unit {
    override fun invoke() = onPdf(document)
}
