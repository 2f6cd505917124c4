package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

// Text input callbacks for the favorites contractor name and tax fields.
// Tax values are upper-cased before they are stored.
private fun contractorNameChanged(value: MutableState<String>, text: String) { value.value = text }

/**
 * uppercase() ignores the device locale, so typed letters upper-case the same way in every
 * language.
 */
private fun contractorTaxChanged(value: MutableState<String>, text: String) { value.value = text.uppercase() }

/**
 * Keep the Alt pair identical to the fields above, or the two forms store different values.
 */
private fun contractorNameChangedAlt(value: MutableState<String>, text: String) { value.value = text }

private fun contractorTaxChangedAlt(value: MutableState<String>, text: String) { value.value = text.uppercase() }
