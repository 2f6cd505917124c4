/*
 * Wraps a StandaloneRevisionJourney with a key defaulting to a new random UUID.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.StandaloneRevisionJourney
import java.util.UUID

internal data class EditableRecoveredRow(
    val key: String = UUID.randomUUID().toString(),
    val value: StandaloneRevisionJourney
)
