/*
 * Runs the desktop operations request for the given token and company id on the IO dispatcher, so
 * callers on the main thread are not blocked.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generatedDecaOps(
    api: DecaApiClient,
    targetToken: String,
    targetCompanyId: Long
): PassengerOpsData = withContext(Dispatchers.IO) {
    api.desktopOps(targetToken, targetCompanyId)
}
