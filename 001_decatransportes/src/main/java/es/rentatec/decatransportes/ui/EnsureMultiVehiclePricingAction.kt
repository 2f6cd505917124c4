/*
 * Wraps ensureMultiVehiclePricing as a suspend block that takes a CoroutineScope, which it
 * ignores.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

import kotlinx.coroutines.CoroutineScope

private class EnsureMultiVehiclePricingAction(
    private val api: DecaApiClient,
    private val identity: Triple<Long, Long, String>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Passes the third identity element and then the first; the second is not used.
        api.ensureMultiVehiclePricing(identity.third, identity.first)
    }
}
