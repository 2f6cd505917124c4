/*
 * Delegates logo selection to selectCompanyLogo and returns its nullable File unchanged.
 */
package es.rentatec.decatransportes.ui

import java.io.File

suspend fun pickServiceLogo(): File? = selectCompanyLogo()
