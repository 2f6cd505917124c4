/*
 * Key function that ignores its argument and returns null for every item.
 */
package es.rentatec.decatransportes.ui

object QuoteClientNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
