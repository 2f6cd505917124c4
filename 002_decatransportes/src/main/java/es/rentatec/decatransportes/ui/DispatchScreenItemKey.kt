/*
 * Turns an item-to-key function into an index-to-key lookup over items.
 */
package es.rentatec.decatransportes.ui

private class DispatchScreenItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
