package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

internal suspend fun viajerosLogout(api: DecaApiClient, old: String?) {
    // A null token has no server session to end.
    if (old != null) api.logout(old)
}
