/*
 * Exception with a fixed Spanish message: sheet rejected, draft kept.
 */
package es.rentatec.decatransportes.util

class CreditDocumentRejectedException : Exception(
    "El servidor rechazó la hoja. Se ha conservado el borrador."
)
