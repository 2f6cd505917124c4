/*
 * Groups replaceable file and messaging actions, each defaulting to a DesktopFiles helper so
 * callers can inject substitutes.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.DesktopFiles
import java.io.File

class WorkOrderDeliveryActions(
    val openPdf: (File) -> Unit = DesktopFiles::openFile,
    val revealPdf: (File) -> Unit = DesktopFiles::revealFile,
    val copyPdf: (File) -> Unit = DesktopFiles::copyFileToClipboard,
    val openWhatsApp: (String) -> Unit = { DesktopFiles.openWhatsApp(it, "") },
    val openEmail: (String, String, String, File) -> File? = DesktopFiles::openEmailDraftWithAttachment,
)
