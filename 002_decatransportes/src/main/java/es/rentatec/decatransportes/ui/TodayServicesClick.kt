package es.rentatec.decatransportes.ui

private class TodayServicesClick(
    private val onGo: (String) -> Unit,
) : () -> Unit {
    /**
     * Ignores any state and always passes the fixed "services" value.
     */
    override fun invoke() { onGo("services") }

}
