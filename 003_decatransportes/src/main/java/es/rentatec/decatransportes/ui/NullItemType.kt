package es.rentatec.decatransportes.ui

/**
 * Content-type function that returns null for every item, whatever its value.
 */
object NullItemType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
