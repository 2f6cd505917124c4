/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package es.rentatec.decatransportes.ui

class HubAgendaContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
