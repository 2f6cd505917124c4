/*
 * Moves the non-suspending driver notification onto the IO dispatcher, so the calling coroutine's
 * thread stays free, and returns its Boolean result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun noticeServiceWithoutDeca(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>,
    targetCompanyId: Long,
    persisted: PassengerService
): Boolean = withContext(Dispatchers.IO) {
    notifyDriverOfService(api, identity, targetCompanyId, persisted)
}
