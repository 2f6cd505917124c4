/*
 * Turns a per-item key function into a lookup by index over the given items.
 */
package es.rentatec.decatransportes.ui

/**
 * 按索引为列表项提供 key。
 */
internal class WorkspaceSearchItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
