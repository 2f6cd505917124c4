/*
 * Asks the picker for a signed-invoice target and suggests the name plus ".xsig".
 */
package es.rentatec.decatransportes.ui

import java.io.File

private suspend fun pickSignedTarget(filePicker: (ElectronicInvoiceFileKind, String) -> File?, name: String): File?  =
    filePicker(ElectronicInvoiceFileKind.SIGNED, "$name.xsig")
