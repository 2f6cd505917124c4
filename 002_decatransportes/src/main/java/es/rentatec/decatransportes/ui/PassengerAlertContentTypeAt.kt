/*
 * Returns contentType applied to the item at a given list index.
 */
package es.rentatec.decatransportes.ui

class PassengerAlertContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<*>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
