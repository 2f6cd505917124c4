/*
 * Sounds the desktop incident alarm, then records the newest incident's id as notified for the
 * company in IncidentAlertStore.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.RemoteIncident
import es.rentatec.decatransportes.util.DesktopIncidentAlarm
import es.rentatec.decatransportes.util.IncidentAlertStore

internal fun notifyIncidentAlert(hasCriticalLive: Boolean, company: CompanyAccess, newestIncident: RemoteIncident) {
    // A critical live incident passes 5 to the alarm; any other case passes 3.
    DesktopIncidentAlarm.sound(if (hasCriticalLive) 5 else 3)
    IncidentAlertStore.markNotified(company.companyId, newestIncident.id)
}
