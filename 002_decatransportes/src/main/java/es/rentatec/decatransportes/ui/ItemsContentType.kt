/*
 * Maps a list index to its item's content type; out-of-range indexes throw.
 */
package es.rentatec.decatransportes.ui

class ItemsContentType(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
