package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.StadiaRoutingClient

// Estado del cierre de un día; por defecto en modo "return_loaded".

data class DayCloseUi(
    val mode: String = "return_loaded", val baseOverride: String = "",
    val km: Double = 0.0, val seconds: Long = 0L, val calculated: Boolean = false,
    val error: String = "",
)

// Ruta de un tramo (origen → destino), sin retorno.
suspend fun routeLeg(l: LegUi): StadiaRoutingClient.RoundTrip =
    StadiaRoutingClient.route(l.origin.trim(), l.destination.trim(), false)

// Ruta de la última entrega a la base, sin retorno.
suspend fun routeToBase(lastDestination: String, base: String): StadiaRoutingClient.RoundTrip =
    StadiaRoutingClient.route(lastDestination, base, false)

// Ruta del formulario actual; ida y vuelta salvo en modo "one_way".
suspend fun routeFromForm(originDelegate: MutableState<String>, destinationDelegate: MutableState<String>, routeModeDelegate: MutableState<String>): StadiaRoutingClient.RoundTrip {
    /**
     * Surrounding whitespace is trimmed before routing, as routeLeg does; routeToBase passes its
     * text untrimmed.
     */
    val o = originDelegate.value.trim()
    val d = destinationDelegate.value.trim()
    /**
     * Any mode other than exactly "one_way", including an empty or misspelled value, requests a
     * round trip.
     */
    val back = routeModeDelegate.value != "one_way"
    /**
     * The third argument asks for the return leg too.
     */
    return StadiaRoutingClient.route(o, d, back)
}
