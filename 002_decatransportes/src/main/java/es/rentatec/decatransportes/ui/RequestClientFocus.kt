/*
 * Asks Compose to move input focus to the component bound to the given FocusRequester.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.ui.focus.FocusRequester

private fun requestClientFocus(focus: FocusRequester) {
    focus.requestFocus()
}
