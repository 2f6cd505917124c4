/*
 * Wraps chooseFiscalSetupCertificate as a function object returning a File or null.
 */
package es.rentatec.decatransportes.ui

import java.io.File

private object ChooseFiscalSetupCertificateRef : () -> File? {
    override fun invoke(): File? =
        chooseFiscalSetupCertificate()
}
