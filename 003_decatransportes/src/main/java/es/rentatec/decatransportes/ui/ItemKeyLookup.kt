/*
 * Does the same for keys: invoke(index) applies key to items[index].
 */
package es.rentatec.decatransportes.ui

class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
