package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

import kotlin.Triple

/**
 * Passes the identity's string, then its first Long. The second is unused.
 */
private fun ensureCanariasSupported(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>
) = api.ensureCanariasSupported(identity.third, identity.first)
