package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

/**
 * Both holders are always written and isError defaults to false, so a plain call also clears an
 * error flag left by an earlier failure.
 */
internal fun showMessage(message: MutableState<String>, error: MutableState<Boolean>, value: String, isError: Boolean = false) {
    message.value = value
    error.value = isError
}

/** The same message, written from the message holder. */
@JvmName("showMessageOn")
internal fun MutableState<String>.showMessage(error: MutableState<Boolean>, value: String, isError: Boolean = false) =
    showMessage(this, error, value, isError)
