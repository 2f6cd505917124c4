package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

internal suspend fun viajerosLogout(api: DecaApiClient, old: String?) {
    // old may be null; it is passed to logout unchanged.
    api.logout(old)
}
