/*
 * Turns a per-item contentType lambda into an index-based lookup over items.
 */
package es.rentatec.decatransportes.ui

internal fun itemContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index ->
    contentType(items[index])
}
