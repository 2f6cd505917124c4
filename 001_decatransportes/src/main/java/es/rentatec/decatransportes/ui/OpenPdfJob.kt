/*
 * Downloads and opens a document's PDF under a file name built from its id and version.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.DesktopFiles

import java.io.File

private suspend fun openPdfJob(d: DecaDocument): File {
    return DesktopFiles.downloadAndOpenPdf(d.pdfUrl, "DeCa-Viajeros-${d.id}-v${d.version}.pdf")
}
