/*
 * Lists three recovery states with no attached behaviour.
 */
package es.rentatec.decatransportes.ui

enum class CreditRecoveryStatus {
    CHECKING,
    READY,
    NEEDS_ATTENTION
}
