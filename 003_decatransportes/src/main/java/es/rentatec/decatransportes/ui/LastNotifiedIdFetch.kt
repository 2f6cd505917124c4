/*
 * Reads the last notified incident id stored for the company's companyId.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IncidentAlertStore

suspend fun lastNotifiedIdFetch(company: CompanyAccess): Long =
    IncidentAlertStore.lastNotifiedId(company.companyId)
