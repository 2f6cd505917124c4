/*
 * Index-based key lookup over the driver list; an out-of-range index throws.
 */
package es.rentatec.decatransportes.ui

internal class ItemKeyAt(
    private val key: (AllowanceDriverItem) -> Any,
    private val items: List<AllowanceDriverItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
