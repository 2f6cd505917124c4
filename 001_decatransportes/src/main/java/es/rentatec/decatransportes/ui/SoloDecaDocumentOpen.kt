/*
 * Downloads a document's PDF and opens it on the desktop, off the calling thread.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openDecaDocument(d: DecaDocument) {
    withContext(Dispatchers.IO) {
        // For example, id 7 and version 2 give the file name DeCa-Viajeros-7-v2.pdf.
        DesktopFiles.downloadAndOpenPdf(d.pdfUrl, "DeCa-Viajeros-${d.id}-v${d.version}.pdf")
    }
}
