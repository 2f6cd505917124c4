/*
 * Builds parts of a support chat screen: each message shown with its sender, a length-capped draft
 * input handler, a send action and the send button's label. All state lives in MutableState
 * objects owned by the caller. The send action trims the draft, drops blank drafts, and launches
 * rentaTecSendSupport on the caller's scope, handing it the sending, error, conversation and
 * message states.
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
private fun rentaTecSupportConversationMessage(fromSupport: Boolean, item: SupportMessage) {
    Column(Modifier.padding(12.dp)) {
        // The sender name and colour depend only on fromSupport, never on fields of item.
        Text(if (fromSupport) "Kestrona Soporte" else "Tú", color = if (fromSupport) BrandBlue else BrandNavy, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text(item.body, color = BrandInk, fontSize = 12.sp, lineHeight = 18.sp)
        // The timestamp and its spacer appear only when createdAt has non-whitespace text.
        if (item.createdAt.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(item.createdAt, color = TextMuted, fontSize = 9.sp)
        }
    }
}

// Edits longer than 5000 characters are ignored.
private fun rentaTecOnSupportMessageChange(message: MutableState<String>, value: String) {
    // A value of exactly 5000 characters is still accepted.
    if (value.length <= 5000) message.value = value
}

private fun rentaTecSendSupportMessage(
    scope: CoroutineScope,
    message: MutableState<String>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DecaApiClient,
    token: String,
    selectedCompany: CompanyAccess,
    conversation: MutableState<List<SupportMessage>>
) {
    val body = message.value.trim()
    // Only the trimmed text is sent, so a draft of only spaces or newlines returns here with the
    // draft left as it is.
    if (body.isBlank()) return
    scope.launch {
        rentaTecSendSupport(sending, error, api, token, selectedCompany, body, conversation, message)
    }
}

@Composable
private fun RowScope.rentaTecSupportSendButtonLabel(sending: MutableState<Boolean>) {
    // The label reflects the shared sending flag, so it changes as soon as that state changes.
    Text(if (sending.value) "Enviando…" else "Enviar a Soporte")
}
