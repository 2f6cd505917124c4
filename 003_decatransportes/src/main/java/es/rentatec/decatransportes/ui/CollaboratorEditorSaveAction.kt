/*
 * Packages the collaborator editor's save as a no-argument function object. Invoking it forwards
 * the captured company id, scope, API client, token, onSaved callback and the editor's Compose
 * state holders to saveCollaboratorEditor. Because the holders are passed, the save works on the
 * draft and flags as they stand when it is invoked, not when the action was built.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator
import kotlinx.coroutines.CoroutineScope

internal class CollaboratorEditorSaveAction(
    private val companyId: Long,
    private val scope: CoroutineScope,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val conflictState: androidx.compose.runtime.MutableState<Boolean>,
    private val draftState: androidx.compose.runtime.MutableState<CompanyCollaborator>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val pendingState: androidx.compose.runtime.MutableState<CollaboratorMutation?>,
    private val onSaved: (CompanyCollaborator) -> Unit,
    private val api: DecaApiClient,
    private val token: String,
    private val uncertainState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Named arguments keep the several same-typed state parameters from being swapped silently.
     */
    override fun invoke() = saveCollaboratorEditor(
        companyId = companyId,
        scope = scope,
        busyState = busyState,
        conflictState = conflictState,
        draftState = draftState,
        errorState = errorState,
        pendingState = pendingState,
        onSaved = onSaved,
        api = api,
        token = token,
        uncertainState = uncertainState,
    )
}
