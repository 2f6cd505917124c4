/*
 * Lets fiscal setup state be loaded and submitted for one company and issuer.
 */
package es.rentatec.decatransportes.api

interface FiscalSetupAccess {
    fun load(): FiscalSetupState
    fun submit(submission: FiscalSetupSubmission): FiscalSetupState
    val companyId: Long
    val issuerTaxId: String
}
