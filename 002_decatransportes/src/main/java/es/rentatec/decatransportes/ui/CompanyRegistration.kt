/*
 * Holds the five text fields of a company sign-up, with no validation.
 */
package es.rentatec.decatransportes.ui

data class CompanyRegistration(
    val ownerName: String,
    val companyName: String,
    val taxId: String,
    val email: String,
    val password: String
)
