/*
 * Builds a read-only, in-app guide to tachograph downloads, imports, retention and review, plus a
 * chip bar for switching workspace sections. Two top-level lists hold all of the guide's content:
 * a shared catalogue of cited sources, and a list of topics whose source lists are assembled from
 * that catalogue by position. TachographGuideScreen keeps the selected topic index as its only
 * state and shows the chosen topic as a lazily built list of cards. It ends with that topic's
 * sources, drawn as link buttons that hand their address to the platform's URI handler. The card,
 * step and link composables are small building blocks reused by the screen, and
 * TachographSectionNavigation leaves its selection state to the caller.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared, ordered catalogue of cited sources; each entry pairs a visible label with the address
 * passed to the link opener. Topics below refer to entries by position, so position is part of the
 * contract. Inserting, removing or reordering entries silently changes which source each topic
 * cites. With fewer than ten entries, an index such as [9] throws IndexOutOfBoundsException when
 * this file's top-level properties are first initialised. Index 1 is cited by five topics and
 * index 8 by three, so editing either entry changes several pages.
 */
val tachoGuideSources = listOf(
    TachoGuideSource(
        "UE · plazos de descarga (581/2010)", "https://www.boe.es/doue/2010/168/L00016-00016.pdf"
    ),
    TachoGuideSource(
        "BOE · conservación y entrega (FOM/1190/2005)",
        "https://www.boe.es/buscar/act.php?id=BOE-A-2005-7137"
    ),
    TachoGuideSource(
        "VDO · manual DLK Smart en español",
        "https://www.fleet.vdo.com/media/jeene3lh/dlk-smart-user-manual-es-2025.pdf"
    ),
    TachoGuideSource(
        "VDO · manual DLK Pro", "https://www.fleet.vdo.com/media/mivc4zsj/downloadkey_en.pdf"
    ),
    TachoGuideSource(
        "VDO · manuales por modelo", "https://www.fleet.vdo.com/support/downloads/"
    ),
    TachoGuideSource(
        "UE · registros en carretera (2020/1054)",
        "https://www.boe.es/buscar/doc.php?id=DOUE-L-2020-81223"
    ),
    TachoGuideSource(
        "UE · conducción y descansos (561/2006 consolidado)",
        "https://eur-lex.europa.eu/legal-content/ES/TXT/?uri=CELEX:02006R0561-20241231"
    ),
    TachoGuideSource(
        "BOE · trabajo, pausas y presencia (RD 1561/1995, arts. 8–11)",
        "https://www.boe.es/buscar/act.php?id=BOE-A-1995-21346"
    ),
    TachoGuideSource(
        "UE · registro de actividades y entradas manuales (165/2014, art. 34)",
        "https://www.boe.es/buscar/doc.php?id=DOUE-L-2014-80362"
    ),
    TachoGuideSource(
        "UE · condiciones del transporte discrecional (2024/1258)",
        "https://www.boe.es/buscar/doc.php?id=DOUE-L-2024-80636"
    )
)

/**
 * Guide content, one entry per topic. List order is chip order, and index 0 is the topic shown
 * when the screen opens. This property must stay declared after tachoGuideSources in this file,
 * because Kotlin initialises a file's top-level properties in textual order; otherwise the index
 * lookups below would read a list that is still null. Within one topic every step title must be
 * unique, because the screen uses titles as lazy-list keys. The + joins only split long texts
 * across source lines, and each piece ends with a space so the user sees one continuous paragraph.
 */
val tachoGuideTopics = listOf(TachoGuideTopic(
    title = "Conductor · descarga e importación",
    introduction = "Importa originales exportados por equipos de distintos fabricantes. " + "La lectura depende del formato, la generación y la integridad del archivo.",
    steps = listOf(
        TachoGuideStep(
            "1 · Obtén la descarga con tu equipo",
            "Usa la función de lectura de tarjeta de tu descargador o su software oficial. " + "Sigue el manual de tu modelo para la alimentación, la inserción de la tarjeta " + "y las conexiones. La orientación del chip, la necesidad de batería y el uso del " + "USB durante la descarga dependen del aparato."
        ), TachoGuideStep(
            "2 · Espera y localiza el original",
            "Espera la confirmación de fin según el fabricante antes de retirar la tarjeta o " + "desconectar el equipo. Localiza el archivo en su unidad USB o expórtalo a una " + "carpeta con el software oficial. El nombre de la unidad y la carpeta varía según " + "el modelo."
        ), TachoGuideStep(
            "3 · Importa en RentaTec",
            "En Descargas y archivo, pulsa «Importar desde llave USB o archivo». " + "Elige «Elegir varios archivos» para seleccionar originales con Ctrl+A, Ctrl+clic o " + "Mayús; también puedes usar «Elegir carpeta o unidad» para incluir sus subcarpetas. " + "Se admiten originales .DDD, .TGD, .C1B o .V1B, según el formato y el tipo de " + "descarga. La extensión por sí sola no garantiza compatibilidad. No cambies el " + "nombre de un PDF, Excel o ZIP para hacerlo pasar por un original."
        ), TachoGuideStep(
            "4 · Revisa el formato y el resultado",
            "La aplicación comprueba el contenido; algunas generaciones, variantes o datos " + "pueden no interpretarse completamente. Revisa sus avisos. Si el fabricante " + "usa un contenedor propietario o cifrado, exporta el original de tacógrafo " + "con su software oficial antes de importarlo. Conectar un equipo por USB no " + "garantiza lectura directa PC/SC."
        ), TachoGuideStep(
            "5 · Comprueba y conserva",
            "Antes de copiar, revisa la lista y confirma que todos los originales pertenecen " + "a la empresa abierta. Al terminar, comprueba guardados, ya archivados y no importados; " + "guarda el informe del lote si necesitas revisarlo. Comprueba el titular y los " + "días interpretados y haz una copia de seguridad en otra unidad. Importar en el " + "PC no vuelve a descargar la tarjeta ni cambia su fecha de descarga."
        ), TachoGuideStep(
            "Ejemplo · VDO DLK Smart/Pro",
            "Solo para estos modelos: descarga la tarjeta con batería y sin USB conectado al PC; " + "sigue el dibujo de inserción (chip arriba y flecha hacia el lector). Espera la señal " + "de fin indicada en el manual, retira la tarjeta y conecta el USB al PC encendido. " + "DLK Smart se enciende automáticamente. Busca DOWNLOADKEY y la carpeta download " + "si existe; KEYTOOLS contiene herramientas. Esta secuencia no es universal."
        )
    ),
    sources = listOf(
        tachoGuideSources[8], tachoGuideSources[2], tachoGuideSources[3]
    )
), TachoGuideTopic(
    title = "Empresa · vehículos",
    introduction = "La tarjeta de empresa autoriza el acceso a la memoria del tacógrafo " + "del vehículo.",
    steps = listOf(
        TachoGuideStep(
            "1 · Prepara el tacógrafo del vehículo",
            "Autoriza el acceso a la memoria con la tarjeta de empresa según el procedimiento " + "del tacógrafo y del sistema de descarga. En una descarga local, introduce la " + "tarjeta en el tacógrafo y espera su reconocimiento. La tarjeta de empresa no " + "contiene el historial de conducción del vehículo."
        ), TachoGuideStep(
            "2 · Descarga con el equipo del fabricante",
            "Conecta y utiliza el equipo según el manual del fabricante. Selecciona una " + "descarga completa: resumen, actividades de todas las fechas del periodo requerido, " + "incidentes y fallos, datos técnicos y velocidad detallada disponible. Conserva los " + "originales y sus firmas. Comprueba que el periodo solicitado queda cubierto antes " + "de entregar. Espera la confirmación de fin antes de desconectarlo."
        ), TachoGuideStep(
            "3 · Importa la memoria del vehículo",
            "Entra en «Empresa · vehículos» e importa los originales desde la unidad del " + "equipo o la carpeta de exportación de su software oficial. Puedes seleccionar " + "varios archivos o una carpeta con subcarpetas. El formato y la generación determinan " + "los datos que pueden interpretarse. La lectura PC/SC de RentaTec admite tarjetas " + "de conductor; una tarjeta de empresa, control o taller no sustituye la descarga " + "de la memoria del vehículo."
        ), TachoGuideStep(
            "4 · Prepara la entrega cuando corresponda",
            "En el archivo puedes seleccionar originales de vehículos y conductores para " + "preparar un ZIP documental. Revisa empresa, vehículos, conductores y periodo " + "solicitados. La aplicación prepara los archivos; la presentación en la sede " + "corresponde a tu procedimiento de entrega."
        )
    ),
    sources = listOf(
        tachoGuideSources[8], tachoGuideSources[1]
    )
), TachoGuideTopic(
    title = "Plazos y conservación",
    introduction = "Planifica margen para repetir una descarga fallida. La agenda " + "interna no prueba la fecha real de descarga.",
    steps = listOf(
        TachoGuideStep(
            "28 días · tarjeta de conductor",
            "El máximo de la UE es 28 días para los datos pertinentes de la tarjeta; el " + "cómputo considera días con actividad registrada. Como margen operativo, " + "programa una descarga cada 14 días de calendario. Es una recomendación " + "interna, no otro plazo legal."
        ), TachoGuideStep(
            "90 días · memoria del vehículo",
            "El máximo de la UE es 90 días para los datos pertinentes del vehículo, con " + "el mismo criterio de actividad registrada. Como margen operativo, programa " + "una descarga mensual. Adelántala cuando sea necesario para evitar pérdida " + "de datos."
        ), TachoGuideStep(
            "España · no pospongas la agenda por inactividad",
            "La Orden FOM/1190/2005 también recoge descargas de tarjeta cada 31 días " + "y de vehículo cada tres meses. Estos plazos no amplían los máximos de la " + "UE ni los requerimientos. Mantén la pauta interna de 14 días de calendario " + "para tarjetas y mensual para vehículos, y adelanta la descarga en los supuestos " + "obligatorios."
        ), TachoGuideStep(
            "365 días desde el registro",
            "En España, conserva los datos al menos 365 días desde su registro, sin " + "perjuicio de otras obligaciones. La fecha de archivado en RentaTec solo " + "indica cuándo se guardó la copia en este PC."
        ), TachoGuideStep(
            "Bajas, ventas y requerimientos",
            "Descarga antes de la baja del conductor o la venta, cesión o devolución " + "del vehículo. Atiende también caducidad o devolución de tarjeta, avería " + "con descarga posible y requerimientos administrativos. Revisa el caso " + "concreto en la norma y el requerimiento."
        ), TachoGuideStep(
            "56 días anteriores · control en carretera",
            "Desde el 31/12/2024, el artículo 36 exige poder presentar los registros que " + "correspondan del día en curso y los 56 anteriores. Ese periodo de control no " + "amplía a 56 días el plazo de descarga de la tarjeta."
        ), TachoGuideStep(
            "Una copia fuera de este PC",
            "Abre «Copia de seguridad» y «Crear copia completa» para guardar el paquete de " + "esta empresa en otra unidad protegida. Para llevarlo a otro PC, inicia sesión " + "en la misma cuenta y empresa, abre «Copias y recuperación» y «Restaurar una " + "copia». Comprueba el resultado. No se sincronizan los dos ordenadores: cada " + "uno guarda sus archivos en el usuario de Windows actual. El ZIP no está cifrado; " + "protege su acceso. Un ZIP de entrega documental no equivale a la copia completa " + "de seguridad."
        )
    ),
    sources = listOf(
        tachoGuideSources[0], tachoGuideSources[1], tachoGuideSources[5]
    )
), TachoGuideTopic(
    title = "Importar una unidad completa",
    introduction = "Una sola importación puede reunir conductores y vehículos de la empresa abierta. " + "No necesitas repetir el proceso archivo por archivo.",
    steps = listOf(
        TachoGuideStep(
            "1 · Abre la empresa correcta",
            "Comprueba el nombre de empresa en RentaTec antes de importar. La pertenencia " + "no se puede deducir con seguridad solo de una matrícula, un nombre o una " + "tarjeta de empresa. Si la unidad contiene datos de varias empresas, sepáralos " + "en carpetas y trabaja con la empresa correspondiente."
        ), TachoGuideStep(
            "2 · Elige archivos o carpeta",
            "Pulsa «Importar desde llave USB o archivo» y después «Elegir varios archivos» o «Elegir carpeta o unidad». Para " + "archivos, Ctrl+A selecciona todos los de la carpeta, Ctrl+clic añade o quita " + "uno y Mayús selecciona un intervalo. La opción de carpeta busca también en " + "sus subcarpetas, sin seguir enlaces."
        ), TachoGuideStep(
            "3 · Revisa el lote antes de confirmar",
            "Comprueba la cantidad y la lista de originales y confirma su pertenencia " + "a esta empresa. Los archivos ajenos al formato de tacógrafo se omiten. " + "Si el lote supera los límites indicados, selecciona una carpeta más concreta; " + "no lo des por importado."
        ), TachoGuideStep(
            "4 · Comprueba el resultado",
            "Espera al resumen: «Guardados» son copias nuevas, «Ya archivados» son originales " + "idénticos que ya tenías y «No importados» necesitan revisar el motivo. " + "«Pendientes» no se han copiado. «Detener importación» conserva lo ya terminado. " + "Guarda el informe del lote y repite solo lo que falte después de resolver los " + "errores."
        ), TachoGuideStep(
            "5 · Guarda una copia fuera del ordenador",
            "La importación copia los originales; no borra la llave ni el aparato. Crea " + "una copia completa de esta empresa en otra unidad protegida y comprueba la " + "recuperación antes de depender de ella. No hay sincronización automática ni " + "subida a servidor. Si se pierde este PC sin una copia externa, se pueden " + "perder sus archivos."
        )
    ),
    sources = listOf(tachoGuideSources[1])
), TachoGuideTopic(
    title = "Preparar una inspección",
    introduction = "La entrega debe responder al requerimiento concreto. Un resumen de pantalla " + "o un informe de actividad no sustituye los originales firmados.",
    steps = listOf(
        TachoGuideStep(
            "1 · Apunta el alcance del requerimiento",
            "Anota empresa, conductores, vehículos, fechas y plazo de entrega. Reúne " + "también las descargas de tarjetas renovadas o sustituidas y los datos de los " + "demás empleadores que sean necesarios. No mezcles datos de otra empresa en " + "el paquete."
        ), TachoGuideStep(
            "2 · Reúne originales de tarjetas y vehículos",
            "Importa los archivos originales del periodo pedido. Comprueba conductor, matrícula " + "y fechas; los días en carretera exigibles no sustituyen la conservación anual " + "de la empresa. Las descargas de conductor y de vehículo son complementarias: " + "una tarjeta de empresa no contiene esos historiales."
        ), TachoGuideStep(
            "3 · Comprueba cobertura y firmas",
            "Revisa que no falten días y abre «Verificar original» en los archivos necesarios. " + "Guarda los resultados y resuelve los originales incompletos, las firmas " + "parciales o los datos que no se pueden interpretar. La huella de una copia " + "comprueba que no ha cambiado; no equivale a verificar la firma del tacógrafo " + "ni su revocación."
        ), TachoGuideStep(
            "4 · Completa las evidencias del servicio",
            "Reúne las hojas de ruta cuando procedan, entradas manuales, impresiones " + "y anotaciones justificadas, datos de otros empleadores y documentación sobre " + "equipo, ferry/tren, compensaciones o excepciones utilizadas. La aplicación " + "no acredita estas condiciones por seleccionar una opción."
        ), TachoGuideStep(
            "5 · Prepara y verifica la entrega",
            "En «Archivo, copias y entrega de originales», prepara el ZIP documental " + "con los conductores y vehículos requeridos. Revisa su contenido y el periodo " + "antes de presentarlo. Sigue el canal y las instrucciones del requerimiento " + "y conserva el justificante de entrega. RentaTec no envía el ZIP automáticamente " + "a la Administración."
        ), TachoGuideStep(
            "6 · Conserva una copia completa separada",
            "El ZIP documental sirve para entregar originales seleccionados. La copia " + "completa sirve para recuperar el archivo de esta empresa en otro PC. Son " + "funciones distintas. Protege las dos: los ZIP no están cifrados por RentaTec " + "y contienen datos personales."
        ), TachoGuideStep(
            "Registro laboral y tacógrafo tienen obligaciones distintas",
            "El mínimo de 365 días de datos de tacógrafo no autoriza a borrar registros " + "laborales: el registro de tiempo de trabajo móvil tiene un mínimo de tres " + "años (RD 1561/1995, art. 10 bis.5), sin perjuicio de los cuatro años del " + "registro de jornada del Estatuto de los Trabajadores cuando corresponda. " + "Conserva la documentación según todas las obligaciones aplicables."
        )
    ), sources = listOf(
        tachoGuideSources[1], tachoGuideSources[7], TachoGuideSource(
            "BOE · registro de jornada (art. 34.9)",
            "https://www.boe.es/buscar/act.php?id=BOE-A-2015-11430#a34"
        )
    )
), TachoGuideTopic(
    title = "Si algo no aparece o falla",
    introduction = "Distingue el aparato, la conexión y el archivo antes de repetir " + "la operación.",
    steps = listOf(
        TachoGuideStep(
            "No hay lector PC/SC detectado",
            "Si Windows muestra el equipo como unidad de archivos, importa desde esa unidad: la llave USB " + "no tiene por qué aparecer como lector PC/SC. Para un lector de tarjetas real, " + "revisa el controlador de Windows y cierra otras aplicaciones que lo estén " + "utilizando. Si necesita un programa de exportación, utiliza el oficial " + "del fabricante."
        ), TachoGuideStep(
            "No aparece una unidad de archivos",
            "Comprueba el cable, el puerto y el modo de conexión del aparato. Algunos " + "equipos entregan los originales mediante su software y no como una unidad " + "de Windows. Si está protegido o cifrado, usa el software oficial para desbloquear " + "o exportar. Como ejemplo, en VDO puede aparecer KEYTOOLS mientras DOWNLOADKEY " + "permanece bloqueada. RentaTec no pide esa contraseña."
        ), TachoGuideStep(
            "El equipo indica error",
            "No retires la tarjeta durante la transferencia. Consulta el significado " + "exacto de la luz o código en el manual de tu modelo: los códigos no son " + "universales. Comprueba alimentación, espacio y conexión; repite conforme " + "al manual. Si vuelve a fallar, conserva el diagnóstico para el soporte " + "del fabricante."
        ), TachoGuideStep(
            "Tarjeta de empresa, control o taller",
            "La lectura directa PC/SC de RentaTec no admite esas tarjetas. Para el historial " + "del vehículo, autoriza la descarga de su tacógrafo con la tarjeta de empresa " + "y después importa el original. Esta limitación de la aplicación no describe " + "las funciones que pueda ofrecer el equipo del fabricante."
        ), TachoGuideStep(
            "El archivo no se puede interpretar",
            "Elige un original .DDD, .TGD, .C1B o .V1B exportado por el fabricante; su " + "contenido y generación deben ser compatibles. Si está incompleto, vuelve " + "a descargarlo. Si es propietario o cifrado, expórtalo con el software oficial. " + "Un original de vehículo puede conservarse aunque esta revisión de actividad " + "no interprete toda su memoria. Revisa los avisos; no completes huecos a mano."
        )
    ), sources = listOf(
        tachoGuideSources[2], tachoGuideSources[3], tachoGuideSources[4]
    )
), TachoGuideTopic(
    title = "Entender la revisión",
    introduction = "La pantalla ayuda a revisar hechos registrados; las conclusiones " + "necesitan contexto y documentación.",
    steps = listOf(
        TachoGuideStep(
            "Huella y firma son comprobaciones diferentes",
            "La comprobación SHA-256 detecta cambios en la copia archivada. Para comprobar " + "estructura y firmas, abre el archivo y pulsa «Verificar original». " + "El resultado distingue firmas verificadas, parciales o no acreditadas. " + "La revisión local no comprueba revocación ni certifica cumplimiento legal."
        ), TachoGuideStep(
            "Sin dato no significa descanso",
            "Las ausencias de tarjeta sin entrada manual interpretable, los finales " + "abiertos y los huecos no acreditados se muestran como «Sin dato». Una " + "entrada manual legible se identifica como tal; no se certifica por ello. " + "La disponibilidad sigue separada del descanso. La revisión no decide si " + "asignar un servicio."
        ), TachoGuideStep(
            "Confirma el tipo de servicio",
            "Elige el régimen de revisión solo si conoces el servicio realizado. El " + "transporte ocasional de viajeros puede tener condiciones específicas que " + "requieren prueba adicional. Si falta contexto, conserva «Sin confirmar» " + "y revisa los avisos."
        ), TachoGuideStep(
            "Rutina del jefe de tráfico",
            "Importa el historial necesario, elige el conductor y comprueba las fechas " + "y los periodos sin dato. Recorre después conducción, otros trabajos, disponibilidad " + "y descanso; abre cada aviso y lee el hecho observado, el límite y la acción " + "propuesta. Una franja puede cruzar medianoche; la conducción diaria no se " + "calcula sumando solo un día del calendario."
        ), TachoGuideStep(
            "Tres resultados distintos",
            "«Posible incumplimiento» indica que los datos conocidos superan un umbral; " + "contrasta la documentación antes de concluir. «Revisar» significa que falta " + "contexto, cobertura o una comprobación manual. «Sin umbral superado» solo " + "describe las ventanas calculadas: no equivale a «todo legal» ni cubre " + "fechas sin datos."
        ), TachoGuideStep(
            "Qué necesita revisión manual",
            "La asignación de descansos semanales a semanas, las compensaciones sin " + "reutilizar minutos, la nocturnidad, el promedio laboral, la jornada diaria " + "aplicable, la presencia, las exenciones y el trabajo fuera del vehículo " + "necesitan registros y comprobación adicionales. Las infracciones técnicas " + "o fallos del aparato se contrastan con los originales y su revisión técnica; " + "no son lo mismo que exceder una hora de conducción."
        ), TachoGuideStep(
            "Revisa antes de actuar",
            "Abre cada incidencia, contrasta los originales y pide la documentación que " + "falte. Los avisos no son sanciones ni decisiones sobre personal. Que un " + "umbral no se haya superado en los datos disponibles no acredita cumplimiento " + "legal completo."
        )
    ), sources = listOf(
        tachoGuideSources[1]
    )
), TachoGuideTopic(
    title = "Horas y descansos",
    introduction = "Reglas generales para servicios sujetos al Reglamento 561/2006. " + "Confirma el servicio, la normativa laboral y el convenio aplicables antes " + "de planificar.",
    steps = listOf(
        TachoGuideStep(
            "Conducción, otro trabajo, disponibilidad y descanso",
            "Conducción es la actividad de conducir registrada por el tacógrafo. Otro " + "trabajo incluye tareas como atender pasajeros, limpiar o revisar el vehículo. " + "Disponibilidad identifica una situación distinta de trabajo efectivo y " + "descanso; una espera necesita clasificación según sus condiciones. Pausa " + "o descanso registra una interrupción sin trabajo. El descanso exige poder " + "disponer libremente del tiempo. El símbolo registrado por sí solo no acredita " + "que se cumplan todos los requisitos."
        ), TachoGuideStep(
            "Conducción · 4 h 30, 9/10 h, 56 h y 90 h",
            "Tras 4 h 30 de conducción acumulada: pausa mínima de 45 min, o 15 min y " + "después 30 min, en ese orden. Máximo diario: 9 h, ampliable a 10 h dos " + "veces por semana. Máximo semanal: 56 h; en dos semanas consecutivas: 90 h. " + "El cómputo diario va entre descansos, no se reinicia a medianoche."
        ), TachoGuideStep(
            "Descanso diario · 11 h, 3 + 9 h o reducción",
            "Descanso normal: al menos 11 h seguidas, o primero 3 h y después 9 h (12 h " + "en total). Reducido: al menos 9 h y menos de 11 h, como máximo tres veces " + "entre descansos semanales. El descanso exigido debe completarse dentro de " + "las 24 h desde el final del descanso anterior."
        ), TachoGuideStep(
            "Descanso semanal y compensación",
            "Normal: al menos 45 h; reducido: al menos 24 h. En dos semanas consecutivas: " + "dos normales o uno normal y uno reducido. Inícialo antes de terminar seis " + "periodos de 24 h desde el final del descanso semanal anterior. Compensa " + "íntegramente la reducción antes de acabar la tercera semana siguiente, " + "unida a otro descanso de al menos 9 h. Si cruza dos semanas, solo cuenta " + "en una."
        ), TachoGuideStep(
            "Trabajo efectivo · todos los empleadores",
            "Con distribución irregular pactada: máximo 48 h semanales de promedio en " + "cuatro meses y 60 h en una semana. Respeta además la jornada ordinaria y " + "el convenio. Suma las horas de todos los empleadores. Un convenio sectorial " + "estatal puede ampliar el periodo de promedio hasta seis meses en las condiciones " + "legales."
        ), TachoGuideStep(
            "Pausas de trabajo · también fuera del volante",
            "No prolongues el trabajo continuado más de 6 h sin pausa: mínimo 30 min; " + "si el trabajo diario total supera 9 h, mínimo 45 min. Fracciones de al " + "menos 15 min, con la particularidad legal de las rutas regulares de hasta " + "50 km. Deben cumplirse también las pausas de conducción."
        ), TachoGuideStep(
            "Presencia y disponibilidad",
            "La presencia tiene un límite general de 20 h semanales de promedio mensual; " + "el convenio sectorial estatal puede modificar cómputos y ampliar la referencia " + "hasta dos meses en los casos legales. Una espera o disponibilidad no se " + "transforma automáticamente en descanso. Revisa también los límites específicos " + "del trabajo nocturno."
        ), TachoGuideStep(
            "Ejemplo · 9 h conduciendo no son 9 h trabajando",
            "9 h de conducción más 1 h de limpieza suman 10 h de trabajo efectivo. Añade " + "las pausas y los descansos necesarios al plan de servicio. Una espera adicional " + "debe clasificarse; el ejemplo no autoriza a prolongar la jornada ni concede " + "una excepción."
        ), TachoGuideStep(
            "Entradas manuales · registra lo que ocurrió",
            "Al volver al tacógrafo, registra mediante su función manual el otro trabajo, " + "disponibilidad, pausas o descansos realizados mientras no podías usarlo. " + "Comprueba fechas, horas y actividad antes de confirmar. No rellenes un hueco " + "con descanso por defecto. RentaTec puede mostrar «entrada manual registrada» " + "cuando la interpreta; conserva el original y contrasta cualquier duda."
        ), TachoGuideStep(
            "Discrecional · pausas de dos fracciones",
            "Desde el 22/05/2024, en un servicio discrecional de viajeros se admiten " + "dos pausas de al menos 15 min cada una que sumen al menos 45 min dentro " + "del periodo de conducción. No bastan 15 + 15 min ni tres pausas de 15 min " + "para esta alternativa. Conserva la documentación que acredite el servicio; " + "los límites de conducción diaria y semanal no aumentan."
        ), TachoGuideStep(
            "Discrecional · ventana diaria de 25 h",
            "Puede utilizarse una vez en un único servicio de al menos seis periodos " + "consecutivos de 24 h, o dos veces si dura al menos ocho. La conducción " + "acumulada de ese día no puede superar 7 h y deben cumplirse las condiciones " + "de seguridad, trabajo y acreditación. Es una ventana para completar el " + "descanso, no permiso para conducir 25 h ni para rebajar su duración."
        ), TachoGuideStep(
            "Discrecional · aplazamiento semanal hasta 12 días",
            "En un único servicio discrecional, nacional o internacional, solo puede " + "utilizarse tras un descanso semanal normal y cumpliendo todas las condiciones " + "del art. 8.6 bis, incluidos descansos posteriores, compensación y reglas " + "de conducción nocturna. La aplicación señala la necesidad de justificarlo; " + "no lo autoriza por seleccionar «Discrecional»."
        ), TachoGuideStep(
            "Equipo · descanso de 9 h dentro de 30 h",
            "Solo con conducción en equipo real y acreditada: deben cumplirse las condiciones " + "de presencia de ambos conductores. Una marca de equipo en un segmento no " + "demuestra toda la jornada. La disponibilidad en el vehículo no se convierte " + "automáticamente en descanso diario; verifica también que una pausa se haya " + "tomado sin asistir al conductor."
        ), TachoGuideStep(
            "Servicios especiales y límites de esta revisión",
            "El transporte discrecional de viajeros tiene flexibilidades con condiciones " + "concretas; no se aplican por el mero hecho de conducir un autobús. La conducción " + "en equipo, ferry/tren y situaciones excepcionales también requieren comprobar " + "su regulación y contexto. Elegir un régimen en RentaTec no acredita esas " + "condiciones. Revisa los avisos y la documentación antes de asignar servicios."
        )
    ), sources = listOf(
        tachoGuideSources[6], tachoGuideSources[7], tachoGuideSources[8], tachoGuideSources[9]
    )
))

/**
 * Stateless section switcher: it shows one chip per enum value and reports clicks, but it never
 * changes selected itself. The caller must store the chosen section and pass it back in, or the
 * highlight will not move. With enabled set to false, no chip reacts to clicks, and the chip
 * matching selected is still drawn as selected.
 */
@Composable
fun TachographSectionNavigation(
    selected: TachographWorkspaceSection,
    onSelected: (TachographWorkspaceSection) -> Unit,
    enabled: Boolean = true,
) {
    // Scrolls horizontally instead of wrapping, so the bar stays one chip high even when the
    // labels are wider than the screen. rememberScrollState keeps the scroll offset across
    // recompositions.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // entries follows the enum's declaration order, so reordering the enum reorders the chips.
        // selected is a non-null value of the same enum, so exactly one chip is highlighted. The
        // 44 dp minimum height keeps each chip at least that tall whatever the chip's own default
        // size.
        TachographWorkspaceSection.entries.forEach { section ->
            FilterChip(
                selected = selected == section,
                onClick = { onSelected(section) },
                label = { Text(section.label) },
                modifier = Modifier.heightIn(min = 44.dp),
                enabled = enabled,
            )
        }
    }
}

/**
 * Shows one guide topic at a time. The only local state is the topic index: the topic, its steps
 * and its sources are looked up again from tachoGuideTopics on every recomposition, so there is no
 * copied data to keep in sync. onOpenArchive is passed unchanged to the button at the end of the
 * list; this composable performs no navigation of its own.
 */
@Composable
fun TachographGuideScreen(modifier: Modifier = Modifier, onOpenArchive: () -> Unit) {
    // Starts at 0, the first topic. remember keeps the value only while this composable stays in
    // the composition, so leaving the screen and returning shows the first topic again. The value
    // is set only from chip indices, so it stays between 0 and the topic count minus one.
    var topicIndex by remember { mutableIntStateOf(0) }
    // Throws if tachoGuideTopics is ever empty, because the initial index is 0. Example: tapping
    // the third chip sets topicIndex to 2, and topic becomes the deadlines and retention entry
    // with its seven steps.
    val topic = tachoGuideTopics[topicIndex]
    // A fresh list state per topic brings the list back to the top when switching topics.
    val listState = remember(topicIndex) { LazyListState() }
    // Items are composed lazily, so the 14 step cards of the longest topic are built only as they
    // scroll into view. spacedBy puts 12 dp between every pair of items, header block and banner
    // included. The bottom content padding leaves 28 dp of space after the last card.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // First item: the page title and the topic chips. Because the chips live inside the list,
        // they scroll away with the content rather than staying pinned. The per-topic list state
        // brings them back into view after every switch.
        item {
            // The title and subtitle are fixed strings and do not change with the selected topic.
            PageHeader(
                title = "Guía paso a paso",
                subtitle = "Descarga, importa, conserva y revisa los originales de esta empresa.",
            )
            // FlowRow wraps the eight topic chips onto as many lines as needed, so every title
            // stays visible at once, unlike the horizontally scrolling section bar. Only
            // horizontal spacing is set, so wrapped lines carry no extra vertical gap beyond the
            // chips' own size.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chip's position in tachoGuideTopics is the value stored in topicIndex, so
                // chip order and topic lookup always agree. Tapping the chip that is already
                // selected writes the same number; an int state given an equal value does not
                // trigger recomposition, and the list keeps its scroll position.
                tachoGuideTopics.forEachIndexed { index, entry ->
                    FilterChip(
                        selected = topicIndex == index,
                        onClick = { topicIndex = index },
                        label = { Text(entry.title) },
                    )
                }
            }
        }
        // Banner for the selected topic. It draws the title and introduction on a brandNavy
        // surface with hard-coded text colours, so these colours do not follow MaterialTheme.
        item {
            Surface(shape = RoundedCornerShape(16.dp), color = brandNavy) {
                // The 22 dp padding and 8 dp spacing apply only inside the banner, separate from
                // the 12 dp spacing between list items.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Bold, 23 sp title. No maxLines is set, so a long topic title wraps instead
                    // of being cut off.
                    Text(
                        text = topic.title,
                        color = Color.White,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // lineHeight of 21 sp is 1.5 times the 14 sp font size, which gives the
                    // introduction looser line spacing than a single-line-height paragraph.
                    Text(
                        text = topic.introduction,
                        color = Color(0xFFD5E3EF),
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                }
            }
        }
        // One card per step, keyed by its title. Stable keys tie each composed card to its step,
        // but two steps with the same title in one topic make the lazy list throw when it is
        // built. Example: the hours topic yields 14 step items, so together with the header,
        // banner and sources card the list holds 17 items.
        items(topic.steps, key = { step -> step.title }) { step ->
            TachographStep(step)
        }
        // Closing item: the selected topic's sources, a fixed note and the archive button, all
        // inside one shared card.
        item {
            TachographReviewCard {
                // The heading is the same for every topic; only the links beneath it change.
                Text(
                    "Fuentes oficiales · consulta el modelo y el caso concreto",
                    color = brandNavy,
                    fontWeight = FontWeight.Bold
                )
                // One link per source, in the topic's own order. A topic with an empty sources
                // list would show only the heading, note and button. Example: the inspection topic
                // shows three links, and the third is its one-off source that does not appear in
                // tachoGuideSources.
                topic.sources.forEach { source ->
                    TachographSourceLink(source.label, source.url)
                }
                // Static text, shown unchanged under every topic and not derived from any data. It
                // uses textMuted at 12 sp, one step smaller than the 13 sp step detail, with line
                // height again 1.5 times the font size.
                Text(
                    "Guía revisada el 16/10/2026. Las recomendaciones de frecuencia interna " + "no cambian los plazos máximos. Para una entrega, sigue el requerimiento recibido.",
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // Calls onOpenArchive with no arguments; what happens next depends entirely on the
                // caller. The button text comes from the private label composable at the end of
                // the file.
                OutlinedButton(onClick = onOpenArchive) { rentaTecButtonLabel() }
            }
        }
    }
}

/**
 * Link button for one source. A click passes url to the current URI handler. If that call throws,
 * the exception is caught and an error line containing the address appears below the button, so
 * the address stays visible. A later successful click sets failed back to false and hides the
 * message.
 */
@Composable
fun TachographSourceLink(label: String, url: String) {
    // Read from the composition, so the opener is whatever the host environment provides; this
    // composable does not pick a browser itself.
    val uriHandler = LocalUriHandler.current
    // Keyed on url. When the same slot is reused for a different source, such as after switching
    // topics, the error flag starts over as false instead of showing a stale error under the wrong
    // link.
    var failed by remember(url) { mutableStateOf(false) }
    // runCatching catches any Throwable thrown by openUri, so a failed open does not crash the
    // screen. isFailure turns the outcome into the flag: true after an exception, false after a
    // normal return.
    TextButton(
        onClick = {
            failed = runCatching { uriHandler.openUri(url) }.isFailure
        },
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 6.dp)
    ) {
        // Only the label and an arrow are shown; the raw address appears only in the failure
        // message. Zero horizontal content padding lines the link text up with the other text in
        // the card.
        Text("$label ↗", color = brandBlue, fontSize = 12.sp)
    }
    // Rendered below the button only after a failed attempt, in the theme's error colour, so it
    // follows MaterialTheme even though the link text does not.
    if (failed) {
        Text(
            "No se pudo abrir el navegador. Fuente: $url",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }
}

/**
 * White, bordered, full-width card used for every step and for the sources block. Its content runs
 * inside a Column and receives ColumnScope, so callers simply list composables and get 9 dp
 * between them. The caller's modifier is applied to the outer Surface before fillMaxWidth, so any
 * width limit the caller sets comes first and bounds the width that fillMaxWidth can fill.
 */
@Composable
fun TachographReviewCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(1.dp, borderSoft),
    ) {
        // 18 dp of padding sits inside the 1 dp border. The Column fills the card's inner width,
        // so long text wraps at the padding edge.
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Caller content runs once, in order, with no extra wrapping, so every child gets the
            // same spacing.
            content()
        }
    }
}

/**
 * Renders one step as a card: a bold brandNavy title above the detail text. The detail uses 13 sp
 * with a 19 sp line height, about 1.46 times the font size, and no line limit, so the longest step
 * texts are shown in full.
 */
@Composable
private fun TachographStep(step: TachoGuideStep) {
    TachographReviewCard {
        Text(step.title, color = brandNavy, fontWeight = FontWeight.Bold)
        Text(step.detail, color = brandInk, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

/**
 * Fixed label for the archive button; it is called only from the sources card.
 */
@Composable
private fun rentaTecButtonLabel() {
    Text("Abrir descargas y archivo")
}
