/*
 * Returns null for any item, so every list item gets the same content type.
 */
package es.rentatec.decatransportes.ui

internal object DefaultItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
