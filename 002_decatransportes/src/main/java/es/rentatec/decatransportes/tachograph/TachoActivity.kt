/*
 * Lists tachograph activity kinds, each with a Spanish display label; UNKNOWN covers
 * uninterpretable data.
 */
package es.rentatec.decatransportes.tachograph

enum class TachoActivity(val label: String) {
    REST("Pausa / descanso registrado"),
    AVAILABLE("Disponibilidad"),
    WORK("Otros trabajos"),
    DRIVE("Conducción"),
    UNKNOWN("Sin dato interpretable")
}
