/*
 * Maps a list index to its item's key by calling key on items[index].
 */
package es.rentatec.decatransportes.ui

class ItemsKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
