/*
 * Turns an item-to-content-type function into an index lookup over items; an invalid index throws.
 */
package es.rentatec.decatransportes.ui

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
