package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

/**
 * Checks Canarias support against the active company's id.
 */
internal fun canariasSupportCheck(apiClient: DecaApiClient, token: String, activeCompany: CompanyAccess) {
    apiClient.ensureCanariasSupported(
        token = token,
        expectedCompanyId = activeCompany.companyId,
    )
}
