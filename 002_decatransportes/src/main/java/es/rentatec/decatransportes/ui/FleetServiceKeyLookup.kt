/*
 * Adapts a per-item key function to index lookups over a fixed list.
 */
package es.rentatec.decatransportes.ui

private class FleetServiceKeyLookup(val key: Function1<Any?, Any?>, val list: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(list[index])
    }
}
