/*
 * Downloads and opens a document's PDF off the main thread, for example as
 * DeCa-Viajeros-42-v3.pdf.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun openDocumentPdf(d: DecaDocument) = withContext(Dispatchers.IO) {
    DesktopFiles.downloadAndOpenPdf(d.pdfUrl, "DeCa-Viajeros-${d.id}-v${d.version}.pdf")
}
