/*
 * Returns what contentType gives for the element at the index.
 */
package es.rentatec.decatransportes.ui

class FleetTrailerAltItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? = contentType(items[index])
}
