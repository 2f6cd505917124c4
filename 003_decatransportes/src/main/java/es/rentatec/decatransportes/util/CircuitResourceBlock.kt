package es.rentatec.decatransportes.util

import java.time.LocalDateTime

/** A span in which a circuit keeps one driver ("driver", membership id) or vehicle ("vehicle", plate) busy. */
data class CircuitResourceBlock(
    val type: String,
    val id: String,
    val start: LocalDateTime,
    val end: LocalDateTime,
)
