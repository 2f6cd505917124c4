/*
 * Renders a support chat card whose contents are driven by state holders passed in by the caller:
 * the conversation, the loading and sending flags, the error text and the draft message. The
 * refresh and send buttons pass those same holders to refreshSupport and sendSupportMessage, along
 * with the coroutine scope, API client, token and company. Both calls can then write results back
 * into the holders, and any change recomposes the card. Refresh is disabled while loading or
 * sending, and send is disabled while sending or when the draft is blank. The message list shows
 * at most the forty most recent entries.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SupportConversation
import es.rentatec.decatransportes.util.DesktopFiles

// Content of the RentaTecSupportScreen card. It draws the conversation header, the
// refresh button, loading and error feedback, the message list and the input row with
// its send and WhatsApp actions.
@Composable
private fun ColumnScope.SupportCardContent(
    scope: kotlinx.coroutines.CoroutineScope,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    conversation: MutableState<SupportConversation>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
    message: MutableState<String>,
) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = "Conversación con Soporte",
                    color = brandNavy,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // A blank ticketCode is read as no conversation yet. Otherwise the code is joined
                // with the status, and a blank status falls back to "abierta". For example, a code
                // of T-12 with an empty status shows "T-12 · abierta".
                Text(
                    text = if (conversation.value.ticketCode.isBlank()) {
                        "Todavía no hay conversación abierta."
                    } else {
                        "${conversation.value.ticketCode} · ${conversation.value.status.ifBlank { "abierta" }}"
                    },
                    color = textMuted,
                    fontSize = 11.sp,
                )
            }
            // Disabled while either flag is set, so a reload cannot start over a running load or
            // send. refreshSupport receives the conversation holder under the name
            // conversationState.
            OutlinedButton(
                enabled = !loading.value && !sending.value,
                onClick = {
                    refreshSupport(
                        scope = scope,
                        loading = loading,
                        error = error,
                        api = api,
                        token = token,
                        company = company,
                        conversationState = conversation,
                    )
                },
            ) {
                GlyphText("↻", fontSize = 12.sp)
                Spacer(Modifier.width(6.dp))
                Text("Recargar")
            }
        }

        // Only the loading flag drives this bar, so a send in progress shows no progress indicator
        // here.
        if (loading.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }

        // The non-null assertion is covered by the isNullOrBlank check just above it. Null, empty
        // and whitespace-only errors all show nothing.
        if (!error.value.isNullOrBlank()) {
            Text(error.value!!, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }

        // The placeholder needs both an empty list and no load in progress. An empty list while
        // loading falls to the else branch, which draws an empty column under the progress bar.
        if (conversation.value.messages.isEmpty() && !loading.value) {
            Surface(
                color = softBlue,
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Sin mensajes aún", color = brandNavy, fontWeight = FontWeight.Bold)
                    Text(
                        "Escribe tu consulta al equipo de soporte. " +
                            "Recibirás respuesta por correo cuando el equipo conteste.",
                        color = textMuted,
                        fontSize = 12.sp,
                    )
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // takeLast keeps list order and drops the oldest entries. With 55 messages,
                // entries 15 through 54 are drawn, and with 40 or fewer, all are drawn.
                conversation.value.messages.takeLast(40).forEach { item ->
                    val fromSupport = item.role.equals("support", ignoreCase = true)
                    Surface(
                        color = if (fromSupport) softBlue else Color(0xFFF6F8FB),
                        shape = RoundedCornerShape(12.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, borderSoft),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        SupportMessageContent(fromSupport = fromSupport, item = item)
                    }
                }
            }
        }

        // Each edit goes straight into the shared message holder, which also decides whether the
        // send button is enabled. The field is locked while sending, so the draft cannot change
        // during a send.
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it },
            label = { Text("Mensaje") },
            minLines = 3,
            maxLines = 8,
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending.value,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // isNotBlank treats a whitespace-only draft as empty, so such a draft cannot be sent.
            Button(
                enabled = !sending.value && message.value.isNotBlank(),
                onClick = {
                    sendSupportMessage(
                        scope = scope,
                        message = message,
                        sending = sending,
                        error = error,
                        api = api,
                        token = token,
                        company = company,
                        conversation = conversation,
                    )
                },
            ) {
                // SendButtonLabel receives the sending holder itself rather than its current
                // value.
                SendButtonLabel(sending)
            }
            // Unlike the other buttons, this one ignores all state and stays clickable during
            // loading and sending. It hands a fixed chat URL to DesktopFiles.openUrl.
            OutlinedButton(
                onClick = { DesktopFiles.openUrl("https://wa.me/34000000000") },
            ) {
                PhoneGlyph(fontSize = 13.sp)
                Spacer(Modifier.width(6.dp))
                Text("WhatsApp", fontSize = 12.sp)
            }
        }
    }
}
