/*
 * Returns IncidentAlertStore's last notified incident id for the company, the value that
 * notifyDesktopIncident updates through markNotified.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IncidentAlertStore

internal fun loadLastNotifiedId(company: CompanyAccess): Long {
    return IncidentAlertStore.lastNotifiedId(company.companyId)
}
