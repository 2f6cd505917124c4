/*
 * A function object that ignores its argument and returns null.
 */
package es.rentatec.decatransportes.ui

object NullItemLambda : Function1<Any?, Nothing?> { override operator fun invoke(item: Any?): Nothing? = null }
