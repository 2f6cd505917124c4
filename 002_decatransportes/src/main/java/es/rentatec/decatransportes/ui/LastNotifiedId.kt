/*
 * Looks up IncidentAlertStore's lastNotifiedId for the given company, keyed only by its companyId.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IncidentAlertStore

private suspend fun lastNotifiedId(company: CompanyAccess): Long =
    IncidentAlertStore.lastNotifiedId(company.companyId)
