/*
 * Provides Spanish, per-screen help tips and a floating assistant that shows them one step at a
 * time. workspaceTip maps a screen key to a title and three steps, and WorkspaceAssistance asks it
 * for the tip of the current screen. WorkspaceAssistance keeps whether tips open automatically,
 * and which screens have already opened one, in a Java Preferences node plus an in-memory set. On
 * an eligible screen it opens the panel by itself once per screen after a 14-second wait.
 * WorkspaceHint wraps the assistant's toggle button in a delayed tooltip.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.prefs.Preferences

/**
 * Unknown or absent keys fall to the general tip in the else branch. Several keys share one tip,
 * such as "drivers" with "driver_docs". Every branch supplies exactly three steps.
 * WorkspaceAssistance reads tip.steps[step] without a bounds check, so a tip with an empty step
 * list would fail there. "new" is also in WorkspaceAssistance's ineligible set, so that screen
 * returns before drawing the panel.
 */
fun workspaceTip(screen: String): WorkspaceTip = when (screen) {
    "services" -> WorkspaceTip(
        "Prepara un servicio completo",
        listOf(
            "Pulsa + Servicio. Añade autocares o taxis como filas dentro de la misma ficha; cada fila reúne vehículo, conductor y precio.",
            "Cada vehículo tiene conductor, viajeros, precio y cobro propios. Comprueba la disponibilidad antes de confirmar.",
            "Al confirmar, elige Sí para generar un DeCA por autocar o No para dejarlos pendientes. La pregunta permanece en la misma ficha. Los taxis quedan sin DeCA ni días de autocar.",
        ),
    )
    "fleet" -> WorkspaceTip(
        "Flota disponible y documentada",
        listOf(
            "Identifica cada vehículo como autocar o taxi. Esta clasificación determina su DeCA y el cómputo de jornadas.",
            "Revisa plazas, estado, ITV y mantenimiento antes de asignar un servicio.",
            "Disponible es el estado de la ficha. La disponibilidad horaria también se comprueba contra la planificación.",
        ),
    )
    "school_routes" -> WorkspaceTip(
        "Aprovecha los huecos de la ruta",
        listOf(
            "Registra por separado salida y llegada de la ida, y salida y llegada de la vuelta.",
            "Si la ida acaba a las 09:00 y la vuelta empieza a las 14:00, puedes planificar un servicio entre esas horas.",
            "Se comprueban conductor, vehículo, ausencias y solapes reales. Deja el tiempo necesario para llegar al siguiente servicio.",
        ),
    )
    "clients" -> WorkspaceTip(
        "Una ficha útil para cada cliente",
        listOf(
            "Guarda el cliente con su razón social, NIF y contacto. Puedes preparar un servicio desde su ficha.",
            "Datos fiscales abre el domicilio estructurado, tipo de destinatario, centros DIR3 y referencias de su ficha electrónica.",
            "Puedes guardar datos incompletos y copiar el resumen para reutilizarlo. La información se revisa de nuevo al preparar cada factura.",
        ),
    )
    "drivers", "driver_docs" -> WorkspaceTip(
        "Conductores y disponibilidad",
        listOf(
            "Completa nombre, DNI y acceso del conductor para que reciba sus servicios.",
            "Mantén al día permisos, CAP y ausencias. Una ausencia sin fecha de fin sigue abierta hasta que la cierres.",
            "La planificación avisa de coincidencias horarias y días de autocar; un taxi sigue sujeto a solapes, pero no suma esos días.",
        ),
    )
    "documents", "new" -> WorkspaceTip(
        "Documentación del servicio",
        listOf(
            "Las hojas DeCA conservan su historial. Revisa conductor, matrícula, contratante, fecha y recorrido.",
            "Para un servicio ya guardado, genera o rectifica su DeCA desde la ficha para mantener la vinculación.",
            "Puedes abrir los documentos desde la búsqueda global con Ctrl+K.",
        ),
    )

    "calendar" -> WorkspaceTip(
        "Tu agenda por días y recursos",
        listOf(
            "Alterna Semana, Día y Recursos para ver fechas, autocares o conductores.",
            "Abre un servicio para corregir su asignación. El filtro Pendientes concentra lo que necesita revisión.",
            "En ventanas pequeñas desplaza los días horizontalmente. Ctrl+B pliega el menú para ganar espacio.",
        ),
    )
    "incidents" -> WorkspaceTip(
        "Incidencias bajo control",
        listOf(
            "Filtra por estado y gravedad para priorizar las incidencias abiertas.",
            "Abre la ficha para registrar seguimiento, costes y resolución.",
            "Los avisos del conductor se reciben desde la base compartida y conservan su histórico.",
        ),
    )
    "workshop" -> WorkspaceTip(
        "Mantenimiento con seguimiento",
        listOf(
            "Revisa vencimientos y kilometraje. Marca el estado real del vehículo para organizar las salidas.",
            "Registra entradas y salidas de repuestos vinculándolas a la orden cuando corresponda.",
            "Cierra la orden al terminar y revisa después la disponibilidad del autocar.",
        ),
    )
    "dispatch" -> WorkspaceTip(
        "Prepara las próximas salidas",
        listOf(
            "Selecciona el día y concentra la vista en los servicios pendientes.",
            "Abre cada aviso para revisar conductor, vehículo, horarios o documentación.",
            "Consulta la disponibilidad de una franja antes de asignar un servicio nuevo.",
        ),
    )
    "reports" -> WorkspaceTip(
        "Del resumen al detalle",
        listOf(
            "Elige el periodo y filtra por cliente, vehículo, conductor, estado o tipo de servicio.",
            "Cambia entre Servicios, Clientes, Flota, Conductores e Incidencias. Abre una fila para revisar sus datos.",
            "Exporta la vista filtrada a CSV. Los importes son precios acordados y costes registrados; el estado de cobro se consulta en Facturación.",
        ),
    )
    else -> WorkspaceTip("Tu espacio de operaciones", listOf("El menú agrupa operaciones, recursos y documentos. Ctrl+B lo pliega para aprovechar el espacio.","Ctrl+K busca en los datos cargados de la empresa: servicios, clientes, vehículos y documentos.","Comprueba el indicador de guardado antes de cerrar. F1 abre las guías completas cuando las necesites."))
}

/**
 * Added to every per-screen "seen" preference key. Changing it makes each screen count as unseen
 * again, so its automatic tip shows once more.
 */
private const val WORKSPACE_ASSISTANCE_SCHEMA = "servicesInside129"

/**
 * Shows a navy tooltip with a bold title and a muted detail line after the pointer rests 750 ms
 * over content. TooltipArea is an experimental foundation API, hence the opt-in. The width cap of
 * 330 dp makes long details wrap instead of widening the tooltip.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WorkspaceHint(
    title: String,
    detail: String,
    content: @Composable () -> Unit,
) {
    TooltipArea(
        tooltip = {
            Surface(
                modifier = Modifier.widthIn(max = 330.dp),
                shape = RoundedCornerShape(12.dp),
                color = brandNavy,
                shadowElevation = 8.dp,
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    Text(detail, color = Color(0xFFD7E6EB), fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
        },
        delayMillis = 750,
    ) {
        content()
    }
}

/**
 * Draws the assistant panel and its toggle pill, aligned to the end, for the given screen. blocked
 * hides the panel and disables the pill without clearing open, so an open panel reappears once
 * blocked turns false. onOpenGuide is called after the panel closes through "Guía completa".
 */
@Composable
fun WorkspaceAssistance(
    screen: String,
    blocked: Boolean,
    modifier: Modifier = Modifier,
    onOpenGuide: () -> Unit,
) {
    // The node may be null if Preferences cannot be reached. Every read and write below is
    // null-safe and wrapped in runCatching, so reads fall back to defaults (automatic true, seen
    // false) and failed writes are dropped.
    val prefs = remember { runCatching { Preferences.userRoot().node("es/rentatec/ui/assistance") }.getOrNull() }
    var automatic by remember { mutableStateOf(runCatching { prefs?.getBoolean("automatic", true) ?: true }.getOrDefault(true)) }
    // Remembered without a key, so it survives screen changes for the life of this composable. It
    // stops a second automatic opening in the same session even when the preference write failed.
    val seen = remember { mutableSetOf<String>() }
    // Keyed on screen: switching screens closes the panel and puts step back to 0, which keeps
    // step a valid index for the new tip.
    var open by remember(screen) { mutableStateOf(false) }
    var step by remember(screen) { mutableIntStateOf(0) }
    val tip = workspaceTip(screen)
    // For these screens nothing appears: the effect below skips them and the body returns before
    // drawing anything.
    val eligible = screen !in setOf("invoices", "verifactu", "company", "new", "support")

    // The effect restarts whenever screen, automatic or blocked changes, and a restart cancels a
    // pending delay. The tip therefore opens only after 14 s without such a change. For example,
    // leaving "fleet" for "clients" after 10 s drops the fleet countdown and starts a new one for
    // clients.
    LaunchedEffect(screen, automatic, blocked) {
        if (automatic && !blocked && eligible && screen !in seen) {
            val autoKey = "seen.$screen." + WORKSPACE_ASSISTANCE_SCHEMA
            val autoSeen = runCatching { prefs?.getBoolean(autoKey, false) ?: false }.getOrDefault(false)
            if (!autoSeen) {
                // This is the 14-second wait; for the effect to open the panel, the user must stay
                // on the screen, with automatic tips on and not blocked, for the whole wait.
                kotlinx.coroutines.delay(14_000)
                // If the user already opened the panel by hand during the wait, the step they
                // reached is kept; otherwise the tip starts at its first step.
                if (!open) step = 0
                open = true
                // Marks the screen as seen both in memory and under the persisted key. Each screen
                // then opens automatically at most once for the current schema value.
                seen += screen
                runCatching { prefs?.putBoolean(autoKey, true) }
            }
        }
    }

    // Placed after the remembered state and the effect, so the composable's slots stay stable when
    // eligibility changes between screens.
    if (!eligible) return
    Column(
        modifier = modifier.widthIn(max = 370.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (open && !blocked) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                border = BorderStroke(1.dp, borderSoft),
                shadowElevation = 12.dp,
            ) {
                Column {
                    Row(
                        Modifier.fillMaxWidth()
                            .background(Brush.horizontalGradient(listOf(brandNavy, brandNavySoft)))
                            .padding(start = 16.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("AYUDA EN ESTA PANTALLA", color = brandCyan, fontWeight = FontWeight.Bold, fontSize = 10.sp, letterSpacing = 0.7.sp)
                            Text(tip.title, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        }
                        IconButton(
                            onClick = { open = false },
                            modifier = Modifier.semantics { contentDescription = "Cerrar consejo" },
                        ) { Text("×", color = Color.White) }
                    }
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // step stays within 0..lastIndex: "Anterior" only exists when step > 0,
                        // and "Siguiente" only increments below lastIndex. With three steps the
                        // counter reads "1 de 3" to "3 de 3".
                        Text(tip.steps[step], color = brandInk, fontSize = 13.sp, lineHeight = 20.sp)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("${step + 1} de ${tip.steps.size}", Modifier.weight(1f), color = textMuted, fontSize = 11.sp)
                            if (step > 0) {
                                TextButton(onClick = { step -= 1 }) { Text("Anterior") }
                            }
                            // On the last step the same button reads "Entendido" and closes the
                            // panel instead of advancing.
                            Button(
                                onClick = {
                                    if (step < tip.steps.lastIndex) step += 1 else open = false
                                },
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                            ) { Text(if (step < tip.steps.lastIndex) "Siguiente" else "Entendido", fontSize = 12.sp) }
                        }
                        HorizontalDivider(color = borderSoft)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Persists the choice immediately. Unchecking restarts the effect,
                            // which then does nothing. Checking it again starts a countdown only
                            // for screens not yet in seen or in the preferences.
                            Checkbox(
                                checked = automatic,
                                onCheckedChange = {
                                    automatic = it
                                    runCatching { prefs?.putBoolean("automatic", it) }
                                },
                            )
                            Text("Mostrar consejos automáticamente", color = textMuted, fontSize = 11.sp)
                        }
                        // Closes the panel first, so it is not left open behind the guide.
                        TextButton(onClick = { open = false; onOpenGuide() }) { Text("Guía completa") }
                    }
                }
            }
        }
        WorkspaceHint(
            title = "Ayuda asistida",
            detail = "Consejos de esta pantalla, paso a paso. Puedes desactivar su aparición automática.",
        ) {
            // A corner radius of 999 dp fully rounds the pill at any height; its fill, border and
            // text colours invert while the panel is open.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = if (open) brandBlue else Color.White,
                border = BorderStroke(1.dp, if (open) brandBlue else borderSoft),
                shadowElevation = 3.dp,
            ) {
                // Each click toggles the panel and resets step to 0, so reopening always starts at
                // the first step.
                TextButton(
                    onClick = {
                        open = !open
                        step = 0
                    },
                    enabled = !blocked,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text("?  Asistente", color = if (open) Color.White else brandBlueDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
