package es.rentatec.decatransportes.util

import java.time.LocalDateTime

/** Ventanas de ocupación de un servicio. Si falta o está corrupta, ocupa todo el servicio. */
data class OccupancyWindows(val windows: List<Pair<LocalDateTime, LocalDateTime>>, val needsReview: Boolean)
