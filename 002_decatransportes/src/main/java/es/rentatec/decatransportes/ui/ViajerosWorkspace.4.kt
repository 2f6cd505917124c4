/*
 * Shows a company's support conversation, loading it on the IO dispatcher whenever the company id
 * changes and tracking it with the draft message and loading, sending and error flags in
 * remembered state. The screen passes those values and setter lambdas to RentaTecSupportContent
 * inside a ScrollablePage, so the content updates this state only through them.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.SupportConversation
import es.rentatec.decatransportes.util.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun RentaTecSupportScreen(api: DecaApiClient, token: String, company: CompanyAccess) {
    val scope = rememberCoroutineScope()
    // Remembered, so the installation id is read once and kept across recompositions.
    val installId = remember { SessionStore.installationId() }
    // A failed load leaves the last conversation in place, which starts as the default empty one.
    var conversation by remember { mutableStateOf(SupportConversation()) }
    var message by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Reload the support conversation whenever the company changes.
    LaunchedEffect(company.companyId) {
        loading = true
        error = null
        runCatching {
            withContext(Dispatchers.IO) { loadSupportConversation(api, token, company) }
        }.onSuccess {
            conversation = it
        }.onFailure {
            // runCatching would also catch the cancellation raised when companyId changes, so it
            // is rethrown rather than shown as an error.
            if (it is CancellationException) throw it
            error = it.message ?: "No se pudo cargar el soporte."
        }
        // Runs after success or failure, and a restarted effect sets it back to true.
        loading = false
    }

    ScrollablePage(Modifier.fillMaxSize()) {
        // columnScope passes the receiver of the page's content lambda.
        RentaTecSupportContent(
            company = company,
            installId = installId,
            scope = scope,
            api = api,
            token = token,
            conversation = conversation,
            loading = loading,
            error = error,
            sending = sending,
            message = message,
            columnScope = this,
            setConversation = { conversation = it },
            setSending = { sending = it },
            setError = { error = it },
            setMessage = { message = it }
        )
    }
}
