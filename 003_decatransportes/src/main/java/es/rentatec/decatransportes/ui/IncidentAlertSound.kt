/*
 * Sounds the incident alarm, then records the newest incident id as notified for the company.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.RemoteIncident
import es.rentatec.decatransportes.util.DesktopIncidentAlarm
import es.rentatec.decatransportes.util.IncidentAlertStore

suspend fun incidentAlertSound(hasCritical: Boolean, company: CompanyAccess, newest: RemoteIncident) {
    DesktopIncidentAlarm.sound(if (hasCritical) 5 else 3)
    // Runs only after sound returns, so if sound throws, the id stays unmarked.
    IncidentAlertStore.markNotified(company.companyId, newest.id)
}
