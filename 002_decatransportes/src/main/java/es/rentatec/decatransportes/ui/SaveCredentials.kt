/*
 * Stores an email and password under the MERCANCIAS module and returns the store's Boolean result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SecureCredentialStore

suspend fun saveCredentials(email: String, password: String): Boolean =
    SecureCredentialStore.save(ProductModule.MERCANCIAS, email, password)
