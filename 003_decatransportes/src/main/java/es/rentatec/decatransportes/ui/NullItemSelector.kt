/*
 * Ignores whatever item it receives and always returns null.
 */
package es.rentatec.decatransportes.ui

public object NullItemSelector : Function1<Any?, Nothing?> {
    public override operator fun invoke(item: Any?): Nothing? = null
}
