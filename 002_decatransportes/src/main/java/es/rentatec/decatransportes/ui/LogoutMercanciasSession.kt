/*
 * Calls the truck API's logout for the old value on the IO dispatcher, returning nothing to the
 * caller.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Logout failures are ignored.
internal suspend fun logoutMercanciasSession(api: TruckApiClient, old: String) {
    runCatching { withContext(Dispatchers.IO) { api.logout(old) } }
}
