/*
 * Content-type function that ignores its item and always yields null.
 */
package es.rentatec.decatransportes.ui

internal val nullContentType: (Any?) -> Any? = {
    null
}
