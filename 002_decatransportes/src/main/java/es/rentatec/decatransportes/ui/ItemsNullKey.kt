/*
 * Key function that ignores its item and always returns null.
 */
package es.rentatec.decatransportes.ui

object ItemsNullKey : Function1<Any, Any?>  {
    override fun invoke(it: Any): Any? = null
}
