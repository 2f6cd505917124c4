/*
 * Helpers for a support chat screen: they draw one message with a sender label, cap the length of
 * the draft, start a send and label the send button. The send path reads the draft from shared
 * MutableState, trims it, and hands it to sendSupportMessage in a coroutine along with the
 * sending, error, conversation and draft states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SupportMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun supportMessageContent(fromSupport: Boolean, item: SupportMessage) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            if (fromSupport) "RentaTec Soporte" else "Tú",
            color = if (fromSupport) brandBlue else brandNavy,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(item.body, color = brandInk, fontSize = 12.sp, lineHeight = 18.sp)
        // The timestamp line and its spacer are shown only when createdAt has visible text.
        if (item.createdAt.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(item.createdAt, color = textMuted, fontSize = 9.sp)
        }
    }
}

// ── Soporte ────────────────────────────────────────────────────────

// Input longer than 5000 characters is ignored.
private fun onMessageChange(message: MutableState<String>, it: String) {
    // An edit that would go past the cap is dropped as a whole, not cut, so the previous draft
    // stays.
    if (it.length <= 5000) {
        message.value = it
    }
}

private fun sendOnSubmit(
    scope: CoroutineScope,
    message: MutableState<String>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    conversation: MutableState<List<SupportMessage>>,
) {
    val text = message.value.trim()
    // A draft of only whitespace, such as "  ", trims to empty and starts no coroutine.
    if (text.isBlank()) return
    scope.launch { sendSupportMessage(sending, error, api, token, company, text, conversation, message) }
}

@Composable
private fun RowScope.sendButtonLabel(sending: MutableState<Boolean>) {
    // Reading sending.value here makes the label recompose whenever the sending state flips.
    Text(if (sending.value) "Enviando…" else "Enviar a Soporte")
}
