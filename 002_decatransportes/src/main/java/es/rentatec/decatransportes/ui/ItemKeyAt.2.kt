/*
 * Turns a per-item key function into an index-based one by reading `items` at each index.
 */
package es.rentatec.decatransportes.ui

class ItemKeyAt(private val `key`: (item: Any) -> Any, private val items: List<Any>) : Function1<Int, Any> { override operator fun invoke(index: Int): Any = `key`.invoke(items.get(index)) }
