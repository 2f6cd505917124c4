/*
 * A key function that ignores its argument and always returns null.
 */
package es.rentatec.decatransportes.ui

object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(_ignore: Any?): Void? = null
}
