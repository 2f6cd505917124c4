package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.TruckDocument
import es.rentatec.decatransportes.util.DesktopFiles
import java.io.File

/**
 * Descarga y abre el PDF de un documento mediante [DesktopFiles.downloadAndOpenPdf].
 */
internal class DocumentPdfDownload(
    private val document: TruckDocument
) {
    /**
     * For example, id 42 and version 3 give Northwind-Mercancias-TRK-42-v3.pdf.
     */
    suspend fun run(): File =
        DesktopFiles.downloadAndOpenPdf(document.pdfUrl, "Northwind-Mercancias-TRK-${document.id}-v${document.version}.pdf")
}
