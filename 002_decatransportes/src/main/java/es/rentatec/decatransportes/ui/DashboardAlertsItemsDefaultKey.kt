package es.rentatec.decatransportes.ui

/**
 * Key function that returns null for every item, whatever its argument.
 */
object DashboardAlertsItemsDefaultKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
