/*
 * Renders the chip rows and summary text of a client billing dialog and starts the billing
 * submission only after any needed discard confirmation. Each chip reads a caller-owned
 * MutableState or MutableIntState for its selected state and writes to that same holder on click,
 * so the selection is shared with the caller. The chip order in each list fixes the index or key
 * that is stored. confirmClientBilling hands all of its state holders on to submitClientBilling,
 * which runs in a coroutine.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import es.rentatec.decatransportes.api.ClientBillingDetailsSnapshot
import es.rentatec.decatransportes.api.clientBillingCenters
import es.rentatec.decatransportes.api.clientBillingSummary
import es.rentatec.decatransportes.model.PassengerClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// With unsaved edits or a pending change, the action only runs once the discard is confirmed.
private fun confirmClientBilling(
    dirty: Boolean,
    scope: CoroutineScope,
    client: PassengerClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    onLoad: (ClientBillingDetailsSnapshot) -> Unit,
    current: MutableState<ClientBillingDetailsSnapshot?>,
    draft: MutableState<ClientBillingDetails>,
    pending: MutableState<Pair<ClientBillingDetailsSnapshot, ClientBillingDetails>?>,
    conflict: MutableState<ClientBillingDetailsSnapshot?>,
    identityReviewed: MutableState<Boolean>,
    discardAction: MutableState<(() -> Unit)?>
) {
    // The launch is wrapped in a lambda so that the same action can either be stored as the
    // discard action or run at once, without starting it twice.
    val submit: () -> Unit = {
        scope.launch {
            submitClientBilling(
                client = client,
                busy = busy,
                error = error,
                notice = notice,
                onLoad = onLoad,
                current = current,
                draft = draft,
                pending = pending,
                conflict = conflict,
                identityReviewed = identityReviewed
            )
        }
    }
    // A pending pair blocks the submission even when dirty is false, so a change that is already
    // queued also needs confirmation first.
    if (dirty || pending.value != null) setDiscardAction(discardAction, submit)
    else submit()
}

@Composable
private fun FlowRowScope.SectionChips(section: MutableIntState) {
    // The list position is the section number (0, 1 or 2), so reordering these titles changes
    // which section each chip selects.
    listOf("Destinatario", "Administración", "Resumen").forEachIndexed { index, title ->
        FilterChip(
            selected = sectionValue(section) == index, onClick = remember(section, index) { { selectSection(index, section) } },
            label = { sectionChipLabel(title) }
        )
    }
}

@Composable
private fun FlowRowScope.RecipientTypeChips(draft: MutableState<ClientBillingDetails>, editable: Boolean) {
    // The first element of each pair is the key stored in recipientType and the second is the
    // label shown. The remember keys on draft and key keep the same click lambda across
    // recompositions.
    listOf("individual" to "Particular", "business" to "Empresa / autónomo", "public" to "Administración").forEach { (key, label) ->
        FilterChip(
            selected = draftValue(draft).recipientType == key,
            onClick = remember(draft, key) { { selectRecipientType(key, draft) } },
            label = { recipientTypeLabel(label) }, enabled = editable
        )
    }
}

@Composable
private fun FlowRowScope.PersonTypeChips(draft: MutableState<ClientBillingDetails>, editable: Boolean) {
    // "J" or "F" is the value stored in customer.personType.
    listOf("J" to "Persona jurídica", "F" to "Persona física / autónomo").forEach { (key, label) ->
        FilterChip(
            selected = draftValue(draft).customer.personType == key,
            onClick = remember(draft, key) { { selectPersonType(key, draft) } },
            label = { personTypeLabel(label) }, enabled = editable
        )
    }
}

@Composable
private fun FlowRowScope.CenterChips(centerIndex: MutableIntState) {
    // Only the label of each clientBillingCenters pair is shown. The selection is tracked by list
    // index, not by the first element of the pair.
    clientBillingCenters.forEachIndexed { index, (_, label) ->
        FilterChip(
            selected = centerIndexValue(centerIndex) == index,
            onClick = remember(centerIndex, index) { { selectCenter(index, centerIndex) } },
            label = { centerChipLabel(label) }
        )
    }
}

@Composable
private fun SummaryText(loaded: ClientBillingDetailsSnapshot, draft: MutableState<ClientBillingDetails>) {
    // Reading the draft here recomputes the summary from the loaded snapshot and the current edits
    // on each recomposition.
    Text(clientBillingSummary(loaded, draftValue(draft)), color = brandInk, style = MaterialTheme.typography.bodyMedium)
}
