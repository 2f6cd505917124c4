/*
 * Runs a pending collaborator mutation on the IO dispatcher and reports the outcome through
 * callbacks: the saved record on success, otherwise a message and a conflict flag.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun archiveCollaborator(
    api: DecaApiClient,
    token: String,
    pending: CollaboratorMutation,
    onSaved: (CompanyCollaborator) -> Unit,
    onError: (String) -> Unit,
    onConflict: (Boolean) -> Unit,
    onBusyChange: (Boolean) -> Unit,
) {
    try {
        onSaved(withContext(Dispatchers.IO) { api.mutateCollaborator(token, pending) })
    } catch (cancelled: CancellationException) {
        // Cancellation must reach the caller instead of being shown as an error.
        throw cancelled
    } catch (error: Exception) {
        onError(error.message ?: "No se pudo archivar.")
        // True only for a DecaApiException with status 409; other failures pass false.
        onConflict(error is DecaApiException && error.status == 409)
    } finally {
        // This runs after success, failure or rethrown cancellation, so busy is cleared in each
        // case.
        onBusyChange(false)
    }
}
