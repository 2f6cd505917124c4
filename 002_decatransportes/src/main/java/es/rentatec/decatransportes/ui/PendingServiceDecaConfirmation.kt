/*
 * Bundles a service, its draft, a data snapshot and generate, defer and Canarias callbacks for a
 * confirmation that consume lets through at most once.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService

class PendingServiceDecaConfirmation(
    val service: PassengerService,
    val snapshot: PassengerOpsData,
    private val identity: Triple<Long, Long, String>,
    val generate: () -> Unit,
    val defer: () -> Unit,
    val draft: PassengerService = service,
    val generateCanarias: (CanariasDetails) -> Unit
) {
    private var consumed = false

    /**
     * The first call returns true only when the identity triples are equal; every later call
     * returns false, so the same triple passed twice gives true, then false.
     */
    fun consume(currentIdentity: Triple<Long, Long, String>): Boolean {
        if (consumed) return false
        consumed = true
        return identity == currentIdentity
    }
}
