/*
 * Turns a per-item content-type function into an index-based one by looking up the item in
 * `items`.
 */
package es.rentatec.decatransportes.ui

class ItemContentTypeAt(private val contentType: (item: Any) -> Any, private val items: List<Any>) : Function1<Int, Any> { override operator fun invoke(index: Int): Any = contentType.invoke(items.get(index)) }
