/*
 * Stores a company registration's email and password under the MERCANCIAS module and returns the
 * store's Boolean result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SecureCredentialStore

suspend fun saveRegistrationCredentials(r: CompanyRegistration): Boolean =
    SecureCredentialStore.save(ProductModule.MERCANCIAS, r.email, r.password)
