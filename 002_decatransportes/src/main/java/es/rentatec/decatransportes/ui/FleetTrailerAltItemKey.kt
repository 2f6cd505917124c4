/*
 * Returns the key function's result for the element at the index.
 */
package es.rentatec.decatransportes.ui

class FleetTrailerAltItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any = key(items[index])
}
