package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService

/**
 * Comprueba, una sola vez por documento, que la revisión automática de
 * cada documento asociado a los servicios pendientes es segura.
 */
suspend fun ensureAutomaticRevisionsSafe(
    pending: List<PassengerService>,
    api: DecaApiClient,
    identity: Triple<Long, Long, String>
) {
        // Ids of zero or below are skipped and duplicates are dropped, so each document is checked
        // once, in order. A throw stops the remaining checks.
        pending
            .filter { it.decaDocumentId > 0 }
            .map { it.decaDocumentId }
            .distinct()
            .forEach { api.ensureAutomaticRevisionIsSafe(identity.third, identity.first, it) }
}
