/*
 * Holds a setup certificate's subject, expiry text and fingerprint.
 */
package es.rentatec.decatransportes.api

data class FiscalSetupCertificate(
    val subject: String,
    val expiresOn: String,
    val fingerprint: String,
)
