package es.rentatec.decatransportes.ui

// Un tramo del día, con el resultado de su cálculo de ruta.

data class LegUi(val uid: Long, val date: String, val startTime: String = "09:00", val endTime: String = "18:00", val origin: String = "", val destination: String = "", val loaded: Boolean = true, val km: Double = 0.0, val seconds: Long = 0L, val calculated: Boolean = false, val error: String = "")
