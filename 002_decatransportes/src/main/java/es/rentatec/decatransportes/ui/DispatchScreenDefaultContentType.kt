/*
 * Content-type function that ignores its item and always returns null.
 */
package es.rentatec.decatransportes.ui

internal val DispatchScreenDefaultContentType: (Any) -> Nothing? = { null }
