/*
 * Both functions hand a Canarias support check to DecaApiClient.ensureCanariasSupported, one
 * building it from a CompanyAccess and the other from a Triple of identity values.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlin.Triple

internal fun canariasSupportCheck(apiClient: DecaApiClient, token: String, activeCompany: CompanyAccess) {
    apiClient.ensureCanariasSupported(
        token = token,
        companyId = activeCompany.companyId,
    )
}

private fun ensureCanariasSupported(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>
) = api.ensureCanariasSupported(identity.third, identity.first)
