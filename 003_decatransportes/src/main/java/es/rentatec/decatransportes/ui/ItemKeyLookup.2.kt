/*
 * Turns a key function over items into one over list indexes.
 */
package es.rentatec.decatransportes.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
