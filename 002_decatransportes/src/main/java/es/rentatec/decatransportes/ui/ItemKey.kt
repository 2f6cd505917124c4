/*
 * Turns a per-item key lambda into an index-based key lookup over items.
 */
package es.rentatec.decatransportes.ui

internal fun itemKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index ->
    key(items[index])
}
