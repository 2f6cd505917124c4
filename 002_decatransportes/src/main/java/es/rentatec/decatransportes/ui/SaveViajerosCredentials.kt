/*
 * Stores the email and password under the VIAJEROS module in the secure store, returning the
 * store's Boolean result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SecureCredentialStore

internal suspend fun saveViajerosCredentials(email: String, password: String): Boolean {
    return SecureCredentialStore.save(ProductModule.VIAJEROS, email, password)
}
