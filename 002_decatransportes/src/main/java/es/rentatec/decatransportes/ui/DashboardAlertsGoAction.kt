/*
 * Holds an alert and, when invoked with no arguments, passes that alert's target string to onGo.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.OpsAlert

internal class DashboardAlertsGoAction(
    private val onGo: (String) -> Unit,
    private val alert: OpsAlert,
) : () -> Unit {
    override fun invoke() { onGo(alert.target) }
}
