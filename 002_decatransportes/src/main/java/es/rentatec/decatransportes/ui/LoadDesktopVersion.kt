/*
 * Fetches desktop release information from the given client, adding no handling of its own.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DesktopReleaseInfo

internal suspend fun loadDesktopVersion(updateApi: DecaApiClient): DesktopReleaseInfo {
    return updateApi.desktopVersion()
}
