/*
 * Turns a per-item key function into a lookup by index.
 */
package es.rentatec.decatransportes.ui

class HubPrioritiesKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
