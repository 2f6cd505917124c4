/*
 * Shows a company's support chat in a desktop Compose screen and lets the user read and reply to
 * it. A local refresh routine loads the conversation on an IO thread when the company changes or
 * when the user asks. Sending posts the trimmed reply and replaces the whole conversation with the
 * one the server returns. Loading, sending, error and draft text live in remembered state that
 * decides which buttons are enabled and what the card shows. Above the chat, metric cards show the
 * app version, the company and the installation identifier.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SupportConversation
import es.rentatec.decatransportes.util.AppInfo
import es.rentatec.decatransportes.util.DesktopFiles
import es.rentatec.decatransportes.util.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Support conversation card: ticket heading and status, loading progress and errors,
// the latest 40 messages, the reply field and the send and (disabled) WhatsApp buttons.
@Composable
fun RentaTecSupportScreen(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
) {
    val scope = rememberCoroutineScope()
    // Keyed on companyId, so a change of company starts again from an empty SupportConversation.
    // The other state holders below are not keyed, so the draft, error and flags carry over to the
    // new company.
    val conversation = remember(company.companyId) { mutableStateOf(SupportConversation()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }

    // Shared by the first-load effect and the Actualizar button. Loading is cleared after either
    // outcome, and a failure leaves the last loaded conversation on screen.
    fun refresh() {
        scope.launch {
            loading.value = true
            error.value = null
            // The network call runs on Dispatchers.IO so the UI thread is not blocked. runCatching
            // turns any thrown error into its message, which may be null and then shows nothing.
            runCatching { withContext(Dispatchers.IO) { api.supportConversation(token, company.companyId) } }
                .onSuccess { conversation.value = it }
                .onFailure { error.value = it.message }
            loading.value = false
        }
    }

    // Runs once per companyId. The fetch is launched in the remembered scope, not the effect's
    // own, so it is not cancelled when the key changes.
    LaunchedEffect(company.companyId) { refresh() }

    val conv = conversation.value
    // Above the chat, what the user quotes to Soporte: version and build, company and installation.
    ScrollablePage(Modifier.fillMaxSize()) {
        PageHeader(
            "Soporte Orvane",
            "Chat directo con Soporte usando la misma conversación que transitweb.example."
        )
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            MetricCard("Versión", AppInfo.VERSION, "build ${AppInfo.BUILD}", Modifier.weight(1f))
            MetricCard("Empresa", "Activa", company.legalName, Modifier.weight(1f))
            // Only the tail of the installation id is shown
            MetricCard("Instalación", SessionStore.installationId().takeLast(12), "identificador de soporte", Modifier.weight(1f))
        }
        Spacer(Modifier.height(16.dp))
        ElevatedCard {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Conversación con Soporte", color = brandNavy, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                        Text(
                            text = if (conv.ticketCode.isBlank()) "Todavía no hay conversación abierta." else "${conv.ticketCode} · ${conv.status.ifBlank { "abierta" }}",
                            color = textMuted,
                            fontSize = 11.sp,
                        )
                    }
                    // Disabled while a load or a send is running, so a refresh cannot overlap
                    // either one.
                    OutlinedButton(onClick = ::refresh, enabled = !loading.value && !sending.value) { SmallActionText("Actualizar", Color(0xFF2B6CB0)) }
                }
                if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // Only a non-null, non-blank error is shown, so a failure without a message shows
                // no text.
                error.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }

                // The hint appears only when there are no messages and nothing is loading. During
                // the first load the else branch runs and renders an empty column under the
                // progress bar.
                if (conv.messages.isEmpty() && !loading.value) {
                    Surface(shape = RoundedCornerShape(12.dp), color = softBlue) {
                        Text(
                            "Escribe tu primer mensaje. Lo recibirán en el panel de soporte y te responderán desde ahí.",
                            color = textMuted,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only the newest 40 are drawn. With 55 messages, items 16 to 55 appear,
                        // oldest first. Any role other than "support" (matched ignoring case) is
                        // labelled as the user's own.
                        conv.messages.takeLast(40).forEach { item ->
                            val fromSupport = item.role.equals("support", ignoreCase = true)
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                color = if (fromSupport) softBlue else Color(0xFFF6F8FB),
                                border = BorderStroke(1.dp, borderSoft),
                            ) {
                                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(
                                        if (fromSupport) "Responde soporte" else "Tú",
                                        color = if (fromSupport) Color(0xFF1D4ED8) else brandNavy,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Text(item.body, color = brandNavy, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }

                // Locked while sending, so the draft cannot change between the click and the
                // reply. It grows from 3 to 8 visible lines.
                OutlinedTextField(
                    value = message.value,
                    onValueChange = { message.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending.value,
                    label = { Text("Mensaje") },
                    maxLines = 8,
                    minLines = 3,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The trimmed text is captured at click time. The blank check repeats the rule
                    // in the enabled flag, and its error message is shown if the coroutine is
                    // reached with nothing to send.
                    Button(
                        onClick = {
                            val text = message.value.trim()
                            scope.launch {
                                if (text.isBlank()) {
                                    error.value = "Escribe el mensaje."
                                    return@launch
                                }
                                sending.value = true
                                error.value = null
                                runCatching { withContext(Dispatchers.IO) { api.sendSupportMessage(token, company.companyId, text) } }
                                    .onSuccess {
                                        // The server's reply replaces the whole conversation, so
                                        // the new message appears without a separate refresh. The
                                        // draft is cleared only here, so after a failure the typed
                                        // text stays for a retry.
                                        conversation.value = it
                                        message.value = ""
                                    }
                                    .onFailure { error.value = it.message }
                                sending.value = false
                            }
                        },
                        enabled = !sending.value && message.value.trim().isNotBlank(),
                    ) {
                        // The label follows the sending flag, not the loading one.
                        SendSupportButtonText(loading = sending.value)
                    }
                    // Built with enabled = false, so the click handler cannot run. The label tells
                    // the user that support is only given through the dashboard.
                    OutlinedButton(onClick = { DesktopFiles.openUrl("https://wa.me/34600000000") }, enabled = false) {
                        Text("Atendemos solo por Soporte Dashboard Decatransportes", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** A short action label in the given colour. */
@Composable
private fun SmallActionText(text: String, color: Color) = Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)

/** The send button's label, which follows the send in flight. */
@Composable
private fun SendSupportButtonText(loading: Boolean) = Text(if (loading) "Enviando…" else "Enviar a Soporte")
