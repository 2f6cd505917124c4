/*
 * Downloads a document's PDF off the main thread and opens it, naming the file by the document's
 * id and version.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.TruckDocument
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openDecaPdf(document: TruckDocument) {
    withContext(Dispatchers.IO) {
        DesktopFiles.downloadAndOpenPdf(document.pdfUrl, "DeCa-Mercancias-${document.id}-v${document.version}.pdf")
    }
}
