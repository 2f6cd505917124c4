/*
 * Hands the document's PDF URL and a file name built from its id and version to a desktop helper,
 * returning the resulting File.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.TruckDocument
import es.rentatec.decatransportes.util.DesktopFiles
import java.io.File

suspend fun downloadTrailerPdf(document: TruckDocument): File =
    DesktopFiles.downloadAndOpenPdf(document.pdfUrl, "Acme-Mercancias-TRK-${document.id}-v${document.version}.pdf")
