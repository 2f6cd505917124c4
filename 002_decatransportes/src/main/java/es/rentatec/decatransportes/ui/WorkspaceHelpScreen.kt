/*
 * Renders the workspace help page and a dialog that hosts it. A fixed list of twelve guides is
 * filtered by the text typed in the search field, and each remaining guide becomes a card that can
 * expand to show its numbered steps. The state `expanded` holds one guide title at a time, so
 * opening a card closes the one before it. Every navigation control passes a screen key to `onGo`
 * and leaves the move to the caller. `WorkspaceHelpDialog` puts the same page in a sized dialog
 * under a close row.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Builds the help page from local state only: the guide list, the open title and the search text.
 * Nothing is saved outside the composition.
 */
@Composable
fun WorkspaceHelpScreen(onGo: (String) -> Unit) {
    // Each `WorkGuide` has a title, a screen key that the Abrir button passes to `onGo`, and its
    // ordered steps. The list is rebuilt on every recomposition. Only `expanded` and `query`
    // persist, through `remember`.
    val guides = listOf(
        WorkGuide(
            "Centro de operaciones y búsqueda", "dashboard", listOf(
                "En Resumen elige Hoy, Mañana o una fecha del calendario. La agenda incluye las continuaciones nocturnas y cada fila abre la ficha exacta. Nuevo servicio y Preparar salidas usan el día seleccionado.",
                "Prioridades reúne avisos de servicios del día y los seis siguientes, incidencias abiertas y cobros vencidos. Filtra urgentes, servicios, incidencias o cobros. Los importes proceden del histórico cargado.",
                "Ctrl+K o la lupa busca servicios, clientes, autocares, hojas DeCA, facturas e incidencias de la empresa actual. Admite varias palabras y búsquedas sin acentos. Intro abre el primer resultado y Esc cierra el buscador.",
                "Al abrir una factura o hoja desde la búsqueda, Ver todos quita el foco. La búsqueda consulta los datos cargados; Cargar más hojas amplía el archivo DeCA."
            )
        ),
        WorkGuide(
            "Calendario", "calendar", listOf(
                "Elige Semana para ver siete días en paralelo, Día para una fecha o Recursos para agrupar la semana por autocar o conductor. Las flechas cambian el periodo; Hoy vuelve a la fecha actual.",
                "Busca por cliente, recorrido, matrícula o conductor. El filtro de pendientes muestra servicios con recursos o documentación por revisar.",
                "Pulsa un servicio para abrir su ficha. Cada día de la semana tiene su propio desplazamiento vertical; en ventanas pequeñas puedes desplazar los días horizontalmente. Los controles permanecen arriba."
            )
        ),
        WorkGuide(
            "Flota", "fleet", listOf(
                "La tabla muestra los autocares en filas compactas. Busca por nombre, matrícula o modelo y filtra el estado.",
                "Revisa plazas, equipamiento, kilometraje y avisos de documentación. Abre la ficha para editar los vencimientos, mantenimiento y observaciones.",
                "Disponible en ficha es el estado registrado del vehículo. Comprueba también el calendario antes de asignarlo a un servicio."
            )
        ),
        WorkGuide(
            "Taller, repuestos y órdenes", "workshop", listOf(
                "Mantenimientos reúne vencimientos, próximas revisiones y autocares en taller o fuera de servicio. Atención incluye fechas pendientes de registrar. Próximos avisa a 45 días o 1.000 km. Actualizar ficha abre el autocar exacto; Ver servicio permite revisar sus asignaciones.",
                "En Repuestos, crea un código y registra después las entradas de almacén. Las cantidades son unidades enteras. Entrada / salida registra el motivo; una salida puede vincularse a una orden abierta o en curso y nunca deja existencias negativas.",
                "Órdenes vincula cada trabajo a una ficha de autocar. Registra estado, fecha prevista, kilómetros y mano de obra. Los repuestos consumidos se suman desde el almacén. Finalizar una orden conserva su histórico; revisa por separado la disponibilidad y mantenimiento del vehículo.",
                "Buscar consulta el servidor. Si hay más resultados, refina el texto. Los guardados se confirman en servidor: ante una interrupción, Reintentar envío conserva la misma operación. Si otra persona ha cambiado la ficha, recarga y revisa tu borrador antes de guardar."
            )
        ),
        WorkGuide(
            "Servicios y conductores", "services", listOf(
                "Crea un servicio, completa cliente, fecha, horas, trayecto, viajeros y costes. Puedes dejarlo como Presupuesto o Planificado mientras preparas los recursos.",
                "Dentro de + Servicio, pulsa Añadir autocar o taxi. Se añade otra fila en el mismo formulario, con vehículo, conductor, viajeros, precio y cobro en mano. Puedes quitar filas sin salir de la ficha.",
                "Asigna autocar y conductor y revisa los avisos de coincidencia, plazas o documentación. Un horario de regreso anterior a la salida termina al día siguiente.",
                "Al guardar como Confirmado aparece la pregunta de DeCA dentro de la misma ficha: Sí genera una hoja por autocar; No conserva todos los servicios confirmados y deja sus DeCA pendientes. Puedes indicar Canarias antes de generar. Los taxis quedan sin DeCA ni día de autocar, manteniendo la comprobación de solapes. Ver grupo permite revisar los pendientes sin repetir documentos.",
                "Al confirmar, el flujo existente genera o rectifica el DeCA cuando corresponda. Las lecturas, inicios, finalizaciones e incidencias del móvil se actualizan desde el servidor.",
                "Duplicar crea una nueva ficha sin reutilizar el DeCA ni el estado móvil del servicio anterior. En Conductores, busca por nombre, DNI o correo; Editar modifica la ficha y el menú ⋯ permite generar o bloquear el acceso."
            )
        ),
        WorkGuide(
            "Rutas escolares y huecos libres", "school_routes", listOf(
                "Registra la salida y llegada de la ida y la salida y llegada de la vuelta. La agenda ocupa solo esos tramos.",
                "Una ida 08:30–09:00 y una vuelta que empieza a las 14:00 permiten un servicio 09:00–14:00 con el mismo conductor y vehículo si no hay otros conflictos.",
                "La indicación de ventana entre tramos no descuenta otros servicios ni tiempo de desplazamiento. Revisa la planificación antes de asignar."
            )
        ),
        WorkGuide(
            "Datos fiscales del cliente", "clients", listOf(
                "Desde Clientes pulsa Datos fiscales en una ficha guardada. Puedes completar el tipo de destinatario, persona, domicilio estructurado y datos para la factura electrónica.",
                "Los centros DIR3 conservan su código y dirección por separado. Puedes guardar la ficha incompleta y completarla más tarde.",
                "Copiar resumen permite reutilizar la información al preparar una factura. La ficha no modifica las facturas emitidas ni rellena automáticamente sus datos."
            )
        ),
        WorkGuide(
            "Torre de operaciones", "dispatch", listOf(
                "Selecciona el día y revisa la lista de salidas. Los avisos muestran qué falta preparar y cuáles necesitan prioridad.",
                "Solo pendientes reduce la lista a los servicios por revisar. Pulsa una fila para abrir la ficha y resolver la asignación o la documentación.",
                "Disponibilidad consulta una franja horaria. Plan diario abre un documento interno que puedes imprimir o guardar como PDF."
            )
        ),
        WorkGuide(
            "Presupuestador", "costing", listOf(
                "Introduce cliente, trayecto y fecha, después kilómetros con viajeros y en vacío.",
                "Completa consumo, combustible, coste del autocar, personal, peajes, aparcamiento y extras. Los campos vacíos cuentan como cero.",
                "El margen se calcula sobre la venta: con coste de 800 € y margen del 20 %, el precio objetivo es 1.000 € antes de impuestos.",
                "Crear ficha abre un presupuesto editable. Revisa viajeros, horario, importe total, impuestos y condiciones antes de guardarlo o enviarlo."
            )
        ),
        WorkGuide(
            "Facturación", "invoices", listOf(
                "Antes de emitir la primera factura, abre Datos fiscales y revisa domicilio fiscal, correo, teléfono, IBAN, serie de numeración, tipo impositivo predeterminado y condiciones de pago.",
                "Desde Servicios abre el menú de un servicio y elige Factura PDF. Revisa cliente, NIF/CIF, domicilio, concepto, base, impuesto y vencimiento. El número lo reserva el servidor de forma correlativa para esa empresa y serie.",
                "Facturación guarda un histórico común para los PC de la empresa. Puedes regenerar el PDF, preparar un correo con el PDF adjunto, abrir WhatsApp y marcar la factura como cobrada o pendiente.",
                "RentaTec conserva las facturas emitidas y su numeración. VERI*FACTU permanece bloqueado hasta que lo active el administrador de la plataforma. Una vez habilitado, el servidor gestiona automáticamente los registros y sus respuestas; puedes consultar su estado desde cada factura."
            )
        ),
        WorkGuide(
            "Incidencias y documentación", "incidents", listOf(
                "Filtra incidencias por estado y gravedad, abre una ficha y registra seguimiento, coste y resolución.",
                "La documentación del equipo y la flota permite detectar vencimientos o ausencias antes de la salida.",
                "Si falla el guardado de una incidencia, la ficha vuelve a abrirse con tus datos. El histórico se conserva al recibir avisos nuevos."
            )
        ),
        WorkGuide(
            "Informes y exportación", "reports", listOf(
                "Elige el periodo y filtra por estado, cliente, vehículo, conductor y tipo. Revisa las pestañas Servicios, Clientes, Flota, Conductores e Incidencias y abre una fila para consultar su detalle.",
                "El margen utiliza los costes registrados y las dietas verificadas. Si falta verificar las dietas, el informe lo indica. Los días de autocar no incluyen taxis.",
                "Los presupuestos se muestran separados de los servicios operativos. Las facturas emitidas y su estado de cobro se consultan en Facturación.",
                "Exportar vista genera el detalle filtrado para Excel. También puedes conservar la exportación mensual. El botón Asistente muestra consejos de esta pantalla; permite desactivar su aparición automática."
            )
        )
    )
    // Holds the title of the one open guide. It starts as "Calendario", which matches a title in
    // the list, so that card opens first. Because a title is the key, two guides with the same
    // title would open and close together.
    var expanded by remember { mutableStateOf("Calendario") }
    // The search text starts empty, so all twelve guides show on first display.
    var query by remember { mutableStateOf("") }
    // A guide matches when its title or any of its steps contains the query, ignoring case.
    val filtered = guides.filter {
        // A blank query, even one made only of spaces, keeps every guide. Otherwise the trimmed
        // query is matched against the title and steps joined by spaces. For example, "  factura "
        // becomes "factura" and matches "Facturación" regardless of case. The match does not fold
        // accents, so "facturacion" without the accent misses that title. Because the steps are
        // joined into one string, a phrase that spans the end of one step and the start of the
        // next can also match.
        query.isBlank() || (it.title + " " + it.steps.joinToString(" ")).contains(
            query.trim(), ignoreCase = true
        )
    }
    // The header, the quick-start card, the search field, the guide cards and the closing notes
    // are laid out in this order in one page.
    ScrollablePage(Modifier.fillMaxSize()) {
        PageHeader(
            "Ayuda del espacio de trabajo",
            "Guías prácticas para planificar, preparar y controlar los servicios. RentaTec 1.9.29."
        )
        // The quick-start card links the three screens of a typical day in order: calendar,
        // services and dispatch.
        SectionCard(Modifier.fillMaxWidth()) {
            ErpSectionHeading(
                "Un día de trabajo en tres pasos", "De la planificación a la revisión de la salida"
            )
            Spacer(Modifier.height(12.dp))
            // `BoxWithConstraints` exposes the width available inside the card, and the branch
            // below picks a layout from it.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Wide layouts show the three steps side by side; narrow ones scroll horizontally.
                if (maxWidth >= 780.dp) {
                    // Each of the three actions has weight 1f, so they split the row into equal
                    // thirds. At 780dp less two 9dp gaps, each gets about 254dp.
                    Row(
                        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top
                    ) {
                        // Each action pairs its screen key, a title and a subtitle with a lambda
                        // that calls `onGo` with that same key.
                        ErpQuickAction(
                            "calendar", "1. Consulta el calendario", "Fechas y recursos", { onGo("calendar") }, Modifier.weight(1f)
                        )
                        ErpQuickAction(
                            "services", "2. Prepara el servicio", "Ruta, equipo y DeCA", { onGo("services") }, Modifier.weight(1f)
                        )
                        ErpQuickAction(
                            "dispatch", "3. Revisa las salidas", "Resolver avisos", { onGo("dispatch") }, Modifier.weight(1f)
                        )
                    }
                } else {
                    // Below 780dp the row scrolls horizontally instead of squeezing. It uses
                    // shorter labels on outlined buttons so all three steps stay reachable at any
                    // width.
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top
                    ) {
                        // Each pair is destructured into the key sent to `onGo` and the button
                        // label, so the targets match those of the wide layout.
                        listOf(
                            "calendar" to "1. Calendario", "services" to "2. Servicios", "dispatch" to "3. Salidas"
                        ).forEach { (screen, label) ->
                            OutlinedButton(onClick = { onGo(screen) }) {
                                Text(label, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(11.dp))
            // The keyboard shortcut hint is static text and is not wired to any handler here.
            Text(
                "Ctrl+K · buscar     ☰ o Ctrl+B · plegar el menú     F1 · ayuda",
                color = textMuted,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(12.dp))
        // Each keystroke writes `query`, which recomposes the page and recomputes `filtered` for
        // the cards below.
        SearchField(
            query, { query = it }, "Busca una función: calendario, factura, conductor…", Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // This shows when no guide matches. The `forEach` below then draws no cards, so this
        // message is the only result.
        if (filtered.isEmpty()) {
            ErpEmptyState(
                "Sin guías para esta búsqueda", "Prueba el nombre de una pantalla o una palabra de la operación que necesitas."
            )
        }
        // A card is drawn for each matching guide, in the list's order. A 9dp spacer follows each
        // card.
        filtered.forEach { guide ->
            SectionCard(Modifier.fillMaxWidth()) {
                // The title area and the Abrir button are separate controls, so tapping the title
                // only expands or collapses and never navigates.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // With weight 1f the clickable title column takes all the width the button
                    // leaves, so the whole band toggles the card.
                    Column(
                        Modifier.weight(1f).clickable {
                            // Tapping the open guide sets `expanded` to a value that matches no
                            // title in the list, so every card closes. Tapping any other guide
                            // makes it the only open one.
                            expanded = if (expanded == guide.title) "" else guide.title
                        }.padding(vertical = 4.dp)
                    ) {
                        // The prefix shows the state: "−" when this guide is open, "+" when it is
                        // closed.
                        Text(
                            (if (expanded == guide.title) "−  " else "+  ") + guide.title,
                            color = brandNavy,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The count comes from the guide's own steps. Calendario shows "3 pasos",
                        // and Servicios y conductores shows "6 pasos".
                        Text(
                            "${guide.steps.size} pasos para trabajar en esta pantalla",
                            modifier = Modifier.padding(start = 19.dp),
                            color = textMuted,
                            fontSize = 11.sp
                        )
                    }
                    // Navigates to the guide's screen key, such as "invoices" for Facturación. It
                    // works whether or not the card is expanded, and it does not change
                    // `expanded`.
                    TextButton(
                        onClick = { onGo(guide.screen) },
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        modifier = Modifier.height(36.dp)
                    ) {
                        // The icon has no content description because the "Abrir" label next to it
                        // already names the action.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowForward,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp)
                        )
                        Spacer(Modifier.width(5.dp))
                        Text("Abrir", fontSize = 12.sp)
                    }
                }
                // Only the card whose title equals `expanded` shows its divider and steps. All
                // others show just the header row.
                if (expanded == guide.title) {
                    Spacer(Modifier.height(10.dp))
                    HorizontalDivider(color = borderSoft)
                    // Steps keep their list order. The badge shows `index + 1`, so the first step
                    // reads 1 rather than 0.
                    guide.steps.forEachIndexed { index, step ->
                        Row(
                            Modifier.fillMaxWidth().padding(top = 13.dp), verticalAlignment = Alignment.Top
                        ) {
                            // The badge is a fixed 26dp square. Numbers of every width, such as 1
                            // or 12, sit centred in the same footprint.
                            Surface(
                                color = softBlue, shape = RoundedCornerShape(7.dp)
                            ) {
                                Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                                    Text(
                                        "${index + 1}",
                                        color = brandBlueDark,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                            Spacer(Modifier.width(11.dp))
                            // With weight 1f the step text wraps within the width left after the
                            // 26dp badge and the 11dp spacer, so long steps never push past the
                            // card.
                            Text(
                                step,
                                modifier = Modifier.weight(1f),
                                color = brandInk,
                                fontSize = 13.sp,
                                lineHeight = 21.sp
                            )
                        }
                    }
                }
            }
            // This gap separates consecutive cards. It also follows the last card, before the
            // closing notes.
            Spacer(Modifier.height(9.dp))
        }
        Spacer(Modifier.height(8.dp))
        // This static note explains the save status labels shown elsewhere in the app. Nothing on
        // this page reads or changes that status.
        Text(
            "Guardado: Pendiente o Guardando indican que el último cambio todavía no está confirmado. Si aparece Error de guardado, pulsa Reintentar. Espera a que termine antes de cambiar de empresa o cerrar.",
            color = textMuted,
            fontSize = 12.sp,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(8.dp))
        // This static note covers server-side numbering and conflict checks. The page itself
        // performs no saving.
        Text(
            "La numeración e histórico de facturas se coordinan en servidor por empresa. Si el servidor conserva cambios más recientes de la operativa, el guardado se detiene: conserva tu borrador o recarga antes de continuar. Taller comprueba además la revisión de cada repuesto y orden para evitar sobrescribir cambios simultáneos.",
            color = textMuted,
            fontSize = 12.sp,
            lineHeight = 19.sp
        )
    }
}

/**
 * Shows the help page in a dialog whose size comes from the caller. `onGo` is passed through
 * unchanged, and the dialog never closes itself. Only `onDismiss` asks the caller to hide it, and
 * navigating through `onGo` does not call it.
 */
@Composable
fun WorkspaceHelpDialog(
    width: Dp, height: Dp, onDismiss: () -> Unit, onGo: (String) -> Unit
) {
    // `usePlatformDefaultWidth = false` stops the platform's default dialog width from overriding
    // the `width` given here. Back presses and taps outside reach `onDismissRequest`, which only
    // forwards to `onDismiss`.
    Dialog(
        onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The surface is sized exactly to the given width and height, so the caller decides how
        // much of the window the help takes.
        Surface(
            modifier = Modifier.width(width).height(height), shape = RoundedCornerShape(12.dp), color = appBackground
        ) {
            Column(Modifier.fillMaxSize().padding(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Puedes cerrar esta ayuda y continuar donde estabas.",
                        modifier = Modifier.weight(1f),
                        color = textMuted,
                        fontSize = 12.sp
                    )
                    // The close button calls the same `onDismiss` as a back press or an outside
                    // tap, so every way of closing goes through the caller.
                    TextButton(
                        onClick = onDismiss,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        modifier = Modifier.height(32.dp)
                    ) {
                        // Unlike the Abrir icon, this icon carries its own description of the
                        // close action.
                        Icon(
                            Icons.Default.Close, contentDescription = "Cerrar ayuda", modifier = Modifier.size(13.dp)
                        )
                        Spacer(Modifier.width(5.dp))
                        Text("Cerrar", fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // `weight(1f)` gives the help page all the height left below the close row and the
                // 6dp spacer. This bounds the page's height inside the fixed-size surface.
                Box(
                    Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart
                ) { WorkspaceHelpScreen(onGo) }
            }
        }
    }
}
