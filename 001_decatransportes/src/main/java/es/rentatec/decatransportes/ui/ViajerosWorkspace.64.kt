package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import java.util.Locale

// This file holds part of a larger set of top-level functions. It contains four
// input handlers for the contractor fields, which pass typed text on to the
// favorites state, with the tax value converted to upper case.
// Members used here but declared elsewhere:
//   private fun setContractorName(contractorName: MutableState<String>, value: String)
//   private fun setContractorTax(contractorTax: MutableState<String>, value: String)

private fun onContractorNameChange(contractorName: MutableState<String>, it: String) {
    setContractorName(contractorName, it)
}

private fun onContractorTaxChange(contractorTax: MutableState<String>, it: String) {
    // Locale.ROOT keeps upper-casing independent of the device language; a Turkish locale would
    // turn "i" into "İ", not "I".
    setContractorTax(contractorTax, it.uppercase(Locale.ROOT))
}

private fun onContractorNameChangeSecondary(contractorName: MutableState<String>, it: String) {
    setContractorName(contractorName, it)
}

private fun onContractorTaxChangeSecondary(contractorTax: MutableState<String>, it: String) {
    // Upper-cased like the primary tax handler, so both fields store the same text.
    setContractorTax(contractorTax, it.uppercase(Locale.ROOT))
}
