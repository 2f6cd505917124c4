/*
 * Decides whether a confirmed passenger service whose driver has not yet seen it may be
 * re-notified, and draws a countdown button for that. The eligibility check reads only the local
 * service, and the match check also requires a remote copy that agrees and is unseen, unstarted
 * and unfinished. The composable draws nothing without a callback or for an ineligible service.
 * Otherwise it reads the clock once a second until availableAtMillis passes, and only then enables
 * the button.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.RemoteService
import kotlinx.coroutines.delay

/**
 * Every condition must hold, so a zero id, membership or document id, a pending DECA update, a
 * driver state other than "pending" in any case, or a non-blank seen time returns false.
 */
internal fun serviceDriverReminderEligible(service: PassengerService): Boolean {
    return service.id > 0L &&
        service.status == PassengerServiceStatus.CONFIRMED &&
        service.driverMembershipId > 0L &&
        service.decaDocumentId > 0L &&
        !service.decaNeedsUpdate &&
        service.driverState.equals("pending", ignoreCase = true) &&
        service.driverSeenAt.isBlank()
}

/**
 * Builds on the local check, so a null remote, any differing id, or a remote that is seen, started
 * or finished returns false.
 */
internal fun serviceDriverReminderMatches(service: PassengerService, remote: RemoteService?): Boolean {
    return serviceDriverReminderEligible(service) &&
        remote != null &&
        remote.sourceId == service.id &&
        remote.driverMembershipId == service.driverMembershipId &&
        remote.decaDocumentId == service.decaDocumentId &&
        remote.status.equals("confirmed", ignoreCase = true) &&
        remote.driverState.equals("pending", ignoreCase = true) &&
        remote.seenAt.isBlank() &&
        remote.startedAt.isBlank() &&
        remote.finishedAt.isBlank()
}

@Composable
internal fun ServiceDriverReminderAction(
    service: PassengerService,
    busy: Boolean,
    availableAtMillis: Long,
    onRemind: ((PassengerService) -> Unit)?,
    compact: Boolean = false,
) {
    if (onRemind == null || !serviceDriverReminderEligible(service)) {
        return
    }
    // Keyed on availableAtMillis so a new cooldown starts from a fresh clock reading.
    var now by remember(availableAtMillis) { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(availableAtMillis) {
        // Stops once the deadline is reached and restarts whenever availableAtMillis changes.
        while (availableAtMillis > now) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    // Remaining wait, rounded up to whole seconds
    val remainingSeconds = ((availableAtMillis - now).coerceAtLeast(0L) + 999L) / 1_000L
    val enabled = !busy && remainingSeconds == 0L
    TextButton(
        onClick = {
            if (!busy && availableAtMillis <= System.currentTimeMillis()) {
                onRemind(service)
            }
        },
        modifier = Modifier
            .heightIn(min = 36.dp)
            .semantics {
                // Falls back to the service id when the reference is blank.
                val label = service.reference.ifBlank { "servicio ${service.id}" }
                contentDescription = "Volver a avisar al conductor de $label"
            },
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = if (compact) 0.dp else 10.dp, vertical = 6.dp),
    ) {
        Text(
            when {
                // The countdown wins over the busy text, so a busy button still in cooldown shows
                // seconds.
                remainingSeconds > 0L -> "Reenviar en $remainingSeconds s"
                busy -> "Espera…"
                compact -> "Volver a avisar"
                else -> "Volver a avisar al conductor"
            },
            fontSize = if (compact) 10.sp else 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
