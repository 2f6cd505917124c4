/*
 * Maps every argument to null, whatever its value or type.
 */
package es.rentatec.decatransportes.ui

object DashboardTodayDefaultKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null

}
