package es.rentatec.decatransportes.ui

internal enum class CreditRecoveryStatus {
    CHECKING,
    READY,
    NEEDS_ATTENTION
}
