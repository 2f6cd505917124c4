/*
 * Takes no arguments and calls onGo with "services" each time it runs.
 */
package es.rentatec.decatransportes.ui

internal class TodayServicesClick(
    private val onGo: (String) -> Unit,
) : () -> Unit {
    override fun invoke() { onGo("services") }

}
