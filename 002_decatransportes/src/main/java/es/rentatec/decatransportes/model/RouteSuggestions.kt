/*
 * Groups one list of string suggestions per route field; each list defaults to empty, so callers
 * never get null here.
 */
package es.rentatec.decatransportes.model

data class RouteSuggestions(
    val matricula: List<String> = emptyList(),
    val empresaContratante: List<String> = emptyList(),
    val cifContratante: List<String> = emptyList(),
    val origen: List<String> = emptyList(),
    val destino: List<String> = emptyList(),
    val detalleServicio: List<String> = emptyList()
)
