/*
 * Turns a per-item content-type function into an index lookup; an index outside the list throws.
 */
package es.rentatec.decatransportes.ui

internal class ItemContentTypeAt(
    private val contentType: (AllowanceDriverItem) -> Any?,
    private val items: List<AllowanceDriverItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
