/*
 * Asks the API to ensure Canarias support, using the identity's third and first elements.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

private suspend fun ensureCanariasSupport(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>
) {
    api.ensureCanariasSupported(identity.third, identity.first)
}
