/*
 * Stores a contractor's name and tax id; the address may be omitted and then defaults to empty.
 */
package es.rentatec.decatransportes.util

data class SavedContractor(val name: String, val taxId: String, val address: String = "")
