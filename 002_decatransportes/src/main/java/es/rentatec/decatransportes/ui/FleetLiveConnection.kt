/*
 * Holds the state of the fleet's live GPS link, gives a Spanish status title for it and shifts
 * local time by the server clock offset.
 */
package es.rentatec.decatransportes.ui

import java.time.Instant

data class FleetLiveConnection(
    val connected: Boolean = false,
    val loading: Boolean = false,
    val message: String = "La empresa todavía no ha conectado con el GPS del servidor.",
    val lastSuccessAt: Instant? = null,
    val serverClockOffsetMillis: Long = 0L,
) {
    /**
     * Checked in order: loading wins over connected, and a past success or a possible retry means
     * offline rather than pending.
     */
    fun title(canRetry: Boolean = false): String = when {
        loading -> "Conectando GPS…"
        connected -> "GPS conectado"
        lastSuccessAt != null || canRetry -> "GPS sin conexión"
        else -> "GPS pendiente de conexión"
    }

    /**
     * If adding the offset throws, for example past Instant's range, local time is returned
     * unchanged.
     */
    fun referenceTime(localNow: Instant): Instant =
        runCatching { localNow.plusMillis(serverClockOffsetMillis) }.getOrDefault(localNow)
}
