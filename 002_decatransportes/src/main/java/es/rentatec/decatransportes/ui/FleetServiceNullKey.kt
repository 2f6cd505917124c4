/*
 * Key function that returns null for every item it is given.
 */
package es.rentatec.decatransportes.ui

private object FleetServiceNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
