/*
 * Wraps another exception, reusing its message and keeping it as the cause.
 */
package es.rentatec.decatransportes.api

internal class InvoicePreflightException(cause: Exception) : Exception(cause.message, cause)
