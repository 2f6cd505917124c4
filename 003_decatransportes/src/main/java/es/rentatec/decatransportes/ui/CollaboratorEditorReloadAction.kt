/*
 * Packages a collaborator-editor reload as a no-argument function object. The constructor captures
 * the API client, token, company id, coroutine scope, the initial record and the editor's Compose
 * state holders. Invoking it hands all of these to CollaboratorEditorDialog_reloadRecord. Because
 * the holders themselves are passed rather than their current values, the reload works on the
 * editor's live busy, error, draft, pending, conflict and uncertain state.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator
import kotlinx.coroutines.CoroutineScope

internal class CollaboratorEditorReloadAction(
    private val scope: CoroutineScope,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val api: DecaApiClient,
    private val token: String,
    private val companyId: Long,
    private val initial: CompanyCollaborator,
    private val draftState: androidx.compose.runtime.MutableState<CompanyCollaborator>,
    private val pendingState: androidx.compose.runtime.MutableState<CollaboratorMutation?>,
    private val conflictState: androidx.compose.runtime.MutableState<Boolean>,
    private val uncertainState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call passes the same captured values to CollaboratorEditorDialog_reloadRecord.
     */
    override fun invoke() = CollaboratorEditorDialog_reloadRecord(
        scope = scope,
        busy = busyState,
        error = errorState,
        api = api,
        token = token,
        companyId = companyId,
        initial = initial,
        draft = draftState,
        pending = pendingState,
        conflict = conflictState,
        uncertain = uncertainState,
    )
}
