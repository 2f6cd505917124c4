/*
 * Holds a titled, explained choice with standard, Canarias and cancel callbacks; cancel defaults
 * to doing nothing.
 */
package es.rentatec.decatransportes.ui

data class PendingCanariasChoice(
    val title: String,
    val explanation: String,
    val onStandard: () -> Unit,
    val onCanarias: () -> Unit,
    val onCancel: () -> Unit = {}
)
