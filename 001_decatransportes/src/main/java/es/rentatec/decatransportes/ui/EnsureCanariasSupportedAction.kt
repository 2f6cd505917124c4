package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a coroutine block taking its scope; the scope itself is never used.
 */
private class EnsureCanariasSupportedAction(
    private val api: DecaApiClient,
    private val identity: Triple<Long, Long, String>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Passes the triple's third element before its first; the second is not used.
        api.ensureCanariasSupported(identity.third, identity.first)
    }
}
