/*
 * Two private screens for a company account. The support screen loads a conversation on the IO
 * dispatcher when the company id changes, then lets the user send messages; each send replaces the
 * shown conversation with the one the call returns. Its loading, sending, error and draft states
 * are remembered locally and drive the message list and composer. The dashboard is stateless: it
 * builds a summary from the company, drivers and documents passed in, and hands the new-document
 * action to its caller.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.SupportConversation
import es.rentatec.decatransportes.util.SessionStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun RentaTecSupportScreen(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
) {
    val scope = rememberCoroutineScope()
    // Read once and kept across recompositions, so every message sent from this screen uses the
    // same installation id.
    val installId = remember { SessionStore.installationId() }
    var conversation by remember { mutableStateOf(SupportConversation()) }
    var message by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Load the support conversation once per company
    LaunchedEffect(company.companyId) {
        // runCatching turns any thrown error into the error text, with a Spanish fallback when the
        // exception has no message.
        runCatching { withContext(Dispatchers.IO) { loadSupportConversation(api, token, company) } }
            .onSuccess { conversation = it }
            .onFailure { error = it.message ?: "No se pudo cargar el soporte." }
        // Runs after both success and failure, so the list stops showing loading even when the
        // load fails.
        loading = false
    }

    ScrollablePage(modifier = Modifier.fillMaxSize()) {
        SupportHeader(company = company)
        // The 520 dp minimum height and bottom arrangement keep the message list and composer at
        // the bottom of the page when the conversation is short.
        Column(Modifier.heightIn(min = 520.dp), verticalArrangement = Arrangement.Bottom) {
            MessageList(
                conversation = conversation,
                loading = loading,
                error = error,
                showInfo = false
            )
            MessageComposer(
                message = message,
                sending = sending,
                onChange = { message = it },
                onSend = {
                    scope.launch {
                        // Sending is set before the network call so the composer can show a busy
                        // state. Any earlier error is cleared so only this attempt's result shows.
                        sending = true
                        error = null
                        runCatching {
                            withContext(Dispatchers.IO) {
                                // Sends the conversation and draft as they stand when the
                                // coroutine runs. The returned conversation replaces the local
                                // one.
                                sendSupportMessage(api, token, company, conversation, message, installId)
                            }
                        }.onSuccess {
                            // The draft is cleared only on success, so text from a failed send
                            // stays in the composer for another try.
                            message = ""
                            conversation = it
                        }.onFailure {
                            error = it.message ?: "No se pudo enviar el mensaje."
                        }
                        // Reset after both outcomes, so the composer becomes usable again after a
                        // failure.
                        sending = false
                    }
                }
            )
        }
    }
}

@Composable
private fun ViajerosDashboard(
    company: CompanyAccess,
    drivers: List<DriverAccess>,
    docs: List<DecaDocument>,
    onNew: () -> Unit
) {
    ScrollablePage(modifier = Modifier.fillMaxSize()) {
        // Rebuilt on each recomposition: a Spanish weekday name followed by the date in unpadded
        // day/month/year form.
        val todayText = SimpleDateFormat("EEEE d/M/yyyy", Locale("es", "ES")).format(Date(System.currentTimeMillis()))
        // Counts only drivers with a non-blank phone. For example, three drivers with one blank
        // phone gives 2.
        val activeDrivers = drivers.count { it.phone.isNotBlank() }
        // The title prefers the business group name and falls back to the company name. The
        // subtitle prefers the company name and falls back to the email.
        HeroPanel(
            eyebrow = "Operacion viajera",
            title = company.businessGroupName.ifBlank { company.companyName },
            subtitle = company.companyName.ifBlank { company.email },
            chips = listOf("Confirmaciones", "Incidencias", "Documentos")
        )
        SurfaceCard {
            Text(todayText, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("${docs.size} documentos DECA/FRD detectados para ${company.businessGroupName.ifBlank { company.companyName }}.")
        }
        DecaPrimaryActionButton(
            text = "Nuevo documento DECA / FRD",
            style = DecaButtonStyle.action(MaterialTheme.colorScheme.primary, DecaButtonKind.Document),
            onClick = onNew
        )
        BusinessContextCard(company = company, drivers = drivers)
        // The empty text reverses the title's order: the company name comes first, with the
        // business group name as fallback.
        DriversAccessCard(drivers = drivers, title = "Conductores de la propia empresa", emptyText = "Cuando las incorporaciones esten activas, aqui apareceran solo conductores propios de ${company.companyName.ifBlank { company.businessGroupName }}.")
        // Each pair is value to label. The third metric is a fixed text, not computed from the
        // data.
        MetricsRow(
            metrics = listOf(
                "${activeDrivers} con telefono" to "Acceso movil preparado",
                "${drivers.size}" to "Conductores/autorizados",
                "0 ingresos" to "RentaTec no compra corridas"
            )
        )
        RecentDocuments(docs = docs)
        ValueCallout(
            title = "Diferencia clave",
            text = "DECA/FRD es la fuente operativa; aqui RentaTec da visibilidad por grupo empresarial para que toda la zona vea como avanza la operacion. Transmferr se aplica despues, segun protocolo si la tenias en papel, o de forma recomendada/obligatoria segun Ley 20/2021, Seur/Packlink/Swiss Medical u otra normativa de fruta.",
            highlighted = true
        )
    }
}
