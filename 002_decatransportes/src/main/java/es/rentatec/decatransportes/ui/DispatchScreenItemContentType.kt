/*
 * Turns an item-based content-type function into an index-based one by reading items[p1].
 */
package es.rentatec.decatransportes.ui

private class DispatchScreenItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
