/*
 * Decides when the drivers of a confirmed passenger service should be notified or re-notified, and
 * draws the button that re-sends the notice. The local eligibility check gates both the comparison
 * against the synced remote row and the button's visibility. The save path reports a
 * SavedServiceNotice outcome instead of throwing, except for coroutine cancellation. The button
 * keeps a local clock that is refreshed every second, so its label counts down to the cooldown
 * instant.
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
import es.rentatec.decatransportes.model.isSchoolRoute

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * The exact local service row eligible for resending.
 */
internal fun serviceDriverReminderEligible(service: PassengerService): Boolean =
    service.id > 0L &&
            service.status == PassengerServiceStatus.CONFIRMED &&
            service.driverMembershipId > 0L &&
            service.decaDocumentId >= 0L &&
            !service.decaNeedsUpdate &&
            service.driverState.equals("pending", ignoreCase = true) &&
            service.driverSeenAt.isBlank()

/**
 * Whether the synced remote row still matches an eligible local service that the driver has
 * neither seen, started nor finished.
 */
internal fun serviceDriverReminderMatches(service: PassengerService, remote: RemoteService?): Boolean =
    serviceDriverReminderEligible(service) &&
            remote != null &&
            remote.sourceId == service.id &&
            remote.driverMembershipId == service.driverMembershipId &&
            remote.decaDocumentId == service.decaDocumentId &&
            remote.status.equals("confirmed", ignoreCase = true) &&
            remote.driverState.equals("pending", ignoreCase = true) &&
            remote.seenAt.isBlank() &&
            remote.startedAt.isBlank() &&
            remote.finishedAt.isBlank()

/**
 * Notifies the drivers of a freshly saved confirmed service, unless the previous version was
 * already confirmed for the same set of drivers.
 */
internal suspend fun notifySavedServiceAssignment(
    previous: PassengerService?,
    saved: PassengerService,
    isCurrent: () -> Boolean,
    send: suspend (PassengerService) -> Boolean
): SavedServiceNotice {
    // This is checked first, so a stale save context reports CONTEXT_CHANGED even when no notice
    // would be needed.
    if (!isCurrent()) return SavedServiceNotice.CONTEXT_CHANGED
    if (saved.id <= 0 || saved.status != PassengerServiceStatus.CONFIRMED || isSchoolRoute(saved) ||
        saved.isVehicleTask || saved.isTransferredToCollaborator || saved.decaNeedsUpdate
    ) {
        return SavedServiceNotice.NOT_NEEDED
    }
    val recipients = serviceDriverIds(saved)
    if (recipients.isEmpty()) return SavedServiceNotice.NO_DRIVER
    // The previous version only counts when it has the same id and was already confirmed;
    // otherwise this is null, which never equals the non-empty recipients, so the notice is sent.
    val previousRecipients = previous
        ?.takeIf { it.id == saved.id && it.status == PassengerServiceStatus.CONFIRMED }
        ?.let(::serviceDriverIds)
    // For example, if the previous version was confirmed with the same drivers the result is
    // NOT_NEEDED, while adding one driver makes the two values differ and triggers a send.
    if (previousRecipients == recipients) return SavedServiceNotice.NOT_NEEDED
    return try {
        if (send(saved)) SavedServiceNotice.DELIVERED else SavedServiceNotice.UNDELIVERED
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it propagates through the coroutine instead of being
        // reported as FAILED.
        throw cancelled
    } catch (_: Exception) {
        SavedServiceNotice.FAILED
    }
}

/**
 * Button that asks the driver again about an eligible service. It stays disabled while [busy]
 * or until [availableAtMillis] has passed, showing the remaining seconds meanwhile.
 */
@Composable
internal fun ServiceDriverReminderAction(
    service: PassengerService,
    busy: Boolean,
    availableAtMillis: Long,
    onRemind: ((PassengerService) -> Unit)?,
    compact: Boolean = false
) {
    if (onRemind == null || !serviceDriverReminderEligible(service)) return
    // Keyed on availableAtMillis, so a new cooldown restarts the clock from the current time.
    var now by remember(availableAtMillis) { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once a second until the cooldown instant is reached.
    LaunchedEffect(availableAtMillis) {
        // The loop ends once the clock reaches the cooldown instant; a changed instant relaunches
        // the effect.
        while (availableAtMillis > now) {
            delay(1000L)
            now = System.currentTimeMillis()
        }
    }
    // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives 1, and 0
    // or a past instant gives 0.
    val remainingSeconds = ((availableAtMillis - now).coerceAtLeast(0L) + 999L) / 1_000L
    val coolingDown = remainingSeconds > 0L
    // onClick checks busy and the wall clock again because the ticking clock can lag the real time
    // by up to a second.
    TextButton(
        onClick = { if (!busy && availableAtMillis <= System.currentTimeMillis()) onRemind(service) },
        enabled = !busy && !coolingDown,
        modifier = Modifier
            .heightIn(min = 36.dp)
            .semantics {
                // Falls back to the numeric id when the service has no reference.
                val description = service.reference.ifBlank { "servicio ${service.id}" }
                contentDescription = "Volver a avisar al conductor de $description"
            },
        contentPadding = PaddingValues(horizontal = if (compact) 0.dp else 10.dp, vertical = 6.dp)
    ) {
        Text(
            when {
                // The countdown label takes precedence over the busy label.
                coolingDown -> "Reenviar en ${remainingSeconds} s"
                busy -> "Espera\u2026"
                compact -> "Volver a avisar"
                else -> "Volver a avisar al conductor"
            },
            fontSize = if (compact) 10.sp else 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
