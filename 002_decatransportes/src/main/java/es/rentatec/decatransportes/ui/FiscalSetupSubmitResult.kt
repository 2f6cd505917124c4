/*
 * Reads a certificate file and packs it into a submission with the password, company id, expected
 * issuer tax id and loaded revision. It sends the submission through the access object and returns
 * the resulting state. A loaded activation marks it as a replacement, and both confirmations are
 * sent as true. The caller's secret array is zeroed on return or failure, so it can't be reused.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.FiscalSetupAccess
import es.rentatec.decatransportes.api.FiscalSetupState
import es.rentatec.decatransportes.api.FiscalSetupSubmission
import es.rentatec.decatransportes.api.readFiscalCertificate
import es.rentatec.decatransportes.model.CompanyAccess

import java.io.File

internal suspend fun submitFiscalSetupResult(
    file: File,
    company: CompanyAccess,
    access: FiscalSetupAccess,
    loaded: FiscalSetupState,
    secret: CharArray
): FiscalSetupState {
    // Declared outside try so finally can reach it; if reading throws it stays null and the fill
    // is skipped.
    var certificate: ByteArray? = null
    try {
        certificate = readFiscalCertificate(file.toPath())
        val submission = FiscalSetupSubmission(
            companyId = company.companyId,
            expectedIssuerTaxId = access.issuerTaxId,
            revision = loaded.revision,
            replacement = loaded.hasActivation,
            certificateBytes = certificate,
            passwordChars = secret,
            confirmAuthority = true,
            confirmProduction = true
        )
        // use closes the submission whether submit returns or throws.
        return submission.use { access.submit(it) }
    } finally {
        // Clear certificate bytes and password whatever the outcome
        certificate?.fill(0)
        secret.fill('\u0000')
    }
}

