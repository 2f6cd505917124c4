/*
 * Gates the fiscal feature on a platform capability, which must exist, belong to the given
 * positive company id and, when an issuer tax ID is given, match it.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.VerifactuCapability

object VerifactuRelease {
    fun available(capability: VerifactuCapability?, companyId: Long, issuerTaxId: String? = null): Boolean =
        capability != null &&
            companyId > 0L &&
            capability.companyId == companyId &&
            (issuerTaxId == null || FiscalTaxIdentity.same(capability.issuerTaxId, issuerTaxId))

    /**
     * check throws IllegalStateException when unavailable.
     */
    fun requireEnabled(capability: VerifactuCapability?, companyId: Long, issuerTaxId: String? = null) {
        check(available(capability, companyId, issuerTaxId)) {
            "VERI*FACTU está bloqueado: falta autorización de la plataforma y documentación fiscal coincidente."
        }
    }
}
