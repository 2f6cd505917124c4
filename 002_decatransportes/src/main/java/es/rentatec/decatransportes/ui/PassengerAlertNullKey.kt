/*
 * Key function that ignores its argument and always returns null.
 */
package es.rentatec.decatransportes.ui

object PassengerAlertNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
