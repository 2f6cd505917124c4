/*
 * Runs the certificate picker on the IO dispatcher and stores a chosen file in the shared Compose
 * state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ChooseCertificateFile(
    private val filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    private val certificateDelegate: MutableState<File?>,
    private val passwordDelegate: MutableState<String>,
    private val authorizedDelegate: MutableState<Boolean>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // If the picker returns null, this returns early and leaves all three states untouched.
        val selected = withContext(Dispatchers.IO) {
            filePicker(ElectronicInvoiceFileKind.CERTIFICATE, "")
        } ?: return
        certificateDelegate.value = selected
        // A new certificate no longer matches the earlier password or authorization, so both are
        // reset.
        passwordDelegate.value = ""
        authorizedDelegate.value = false
    }
}
