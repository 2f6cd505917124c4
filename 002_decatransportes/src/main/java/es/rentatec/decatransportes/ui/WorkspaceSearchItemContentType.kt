/*
 * Adapts a per-item contentType function into a lookup by index over a fixed item list.
 */
package es.rentatec.decatransportes.ui

/**
 * 按索引为列表项提供 contentType。
 */
internal class WorkspaceSearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list access.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
