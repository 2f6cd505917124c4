package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DesktopReleaseInfo

/**
 * Only the company id of ownerCompany is sent with the token; the release info comes from the
 * heartbeat response, or null when it carries none.
 */
internal suspend fun sendDesktopHeartbeat(
    api: DecaApiClient,
    activeToken: String,
    ownerCompany: CompanyAccess,
): DesktopReleaseInfo? {
    return api.desktopHeartbeat(activeToken, ownerCompany.companyId)
}
