/*
 * Returns key applied to the item at a given list index.
 */
package es.rentatec.decatransportes.ui

class PassengerAlertKeyAt(
    val key: (Any?) -> Any?,
    val items: List<*>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
