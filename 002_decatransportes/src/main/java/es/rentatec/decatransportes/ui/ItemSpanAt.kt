/*
 * Turns a per-item grid span lambda into an index-based one. It fetches the item at the index and
 * calls the lambda with the grid scope as receiver; an out-of-range index throws from `List.get`.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt(private val span: LazyGridItemSpanScope.(item: Any) -> GridItemSpan, private val items: List<Any>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> { override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span.invoke(scope, items.get(index)) }
