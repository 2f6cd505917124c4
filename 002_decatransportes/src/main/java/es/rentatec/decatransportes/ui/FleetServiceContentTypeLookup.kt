/*
 * Adapts a per-item content-type function to index lookups over a fixed list.
 */
package es.rentatec.decatransportes.ui

private class FleetServiceContentTypeLookup(val contentType: Function1<Any?, Any?>, val list: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(list[index])
    }
}
