/*
 * Holds prefilled route values, each with a default, so RouteDefaults() needs no arguments.
 */
package es.rentatec.decatransportes.model

/**
 * Only tipoServicio starts non-empty; the other strings start empty and driverMembershipId starts
 * at 0L.
 */
data class RouteDefaults(
    val driverMembershipId: Long = 0L,
    val matricula: String = "",
    val empresaContratante: String = "",
    val cifContratante: String = "",
    val origen: String = "",
    val destino: String = "",
    val tipoServicio: String = "discrecional",
    val detalleServicio: String = "",
)
