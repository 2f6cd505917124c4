package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyCollaborator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the company's collaborator directory and reloads it whenever state.reload changes.
@Composable
fun rememberCollaborators(
    api: DecaApiClient,
    token: String,
    companyId: Long,
): CollaboratorDirectoryState {
    // A new api, token or companyId gives a fresh state, dropping the earlier rows.
    val state = remember(api, token, companyId) { CollaboratorDirectoryState() }
    // Changing reload restarts this effect and cancels the load still running.
    LaunchedEffect(state, state.reload) {
        state.loading = true; state.error = null
        // Cancellation is rethrown so a cancelled load never shows up as an error.
        try { state.rows = withContext(Dispatchers.IO) { api.listCompanyCollaborators(token, companyId) } }
        catch (cancelled: CancellationException) { throw cancelled }
        catch (error: Exception) { state.error = error.message ?: "No se pudo cargar el directorio de colaboradores." }
        finally { state.loading = false }
    }
    return state
}

fun collaboratorMatches(record: CompanyCollaborator, query: String): Boolean {
    val haystack = collaboratorMatchesKey(
        listOf(record.name, record.taxId, record.contactName, record.phone, record.email).joinToString(" ")
    )
    // The query and the joined fields pass through the same key function, so both compare in one
    // form.
    return haystack.contains(collaboratorMatchesKey(query.trim()))
}
