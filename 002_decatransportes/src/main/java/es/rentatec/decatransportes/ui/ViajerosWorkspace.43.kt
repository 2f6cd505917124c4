/*
 * Builds the service-characteristics part of a passenger transport form, turns the form's state
 * into a document request, and labels the submit button. The section composable reads and writes
 * MutableState values owned by the caller. It shows the stops field only for discrecional or
 * turistico services, and the rectification reason field only when a revision document is given.
 * submitDocument reads those same states plus the driver, vehicle, route and Canarias states,
 * trims the text, and hands one CreateDocumentRequest to onSubmit. The button label switches on
 * whether a revision exists, the same test that adds the reason field.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument

/**
 * Each input writes straight back into the state passed in, so the values outlive recomposition
 * and are the same objects submitDocument later reads.
 */
@Composable @SuppressWarnings("LongParameterList","LongMethod","CyclomaticComplexMethod")
private fun ColumnScope.ViajerosNewFormCharacteristicsSection(
    revision: DecaDocument?,
    tipoState: MutableState<String>,
    detalleState: MutableState<String>,
    paradasState: MutableState<String>,
    reasonState: MutableState<String>
) {
    FormSectionHeader("03", "Características del servicio", "Define la naturaleza del transporte y deja un detalle suficientemente claro para la hoja de ruta.")
    Spacer(Modifier.height(16.dp))
    // Each pair holds the stored code, which tipoState keeps and the request sends, and the label
    // shown in the picker.
    val types = listOf(
        "discrecional" to "Discrecional",
        "refuerzo_regular" to "Refuerzo regular",
        "colaboracion_regular_especial" to "Colaboración regular especial",
        "turistico" to "Turístico"
    )
    // The selection is found by matching tipoState's code, so an empty or unknown code gives null
    // and no option appears selected.
    SimplePicker("Naturaleza del servicio *", types, types.find { it.first == tipoState.value }, { it.second }, { tipoState.value = it.first }, Modifier.fillMaxWidth())
    Spacer(Modifier.height(13.dp))
    // The helper text follows the type: refuerzo_regular and colaboracion_regular_especial ask for
    // the regular service being reinforced or joined.
    PremiumTextField(
        detalleState.value,
        { detalleState.value = it },
        "Detalle del servicio *",
        Modifier.fillMaxWidth(),
        "Describe el servicio, grupo, expedición o referencia interna",
        if (tipoState.value in setOf("refuerzo_regular", "colaboracion_regular_especial")) "Identifica aquí el servicio regular al que refuerza o con el que colabora." else "Escribe una descripción que permita identificar el servicio sin dudas.",
        false,
        3
    )
    // The same two codes gate the stops in submitDocument, so stops typed before switching to
    // another type stay in state but are never sent.
    if (tipoState.value in setOf("discrecional", "turistico")) {
        Spacer(Modifier.height(13.dp))
        PremiumTextField(
            paradasState.value,
            { paradasState.value = it },
            "Paradas intermedias (si las hay)",
            Modifier.fillMaxWidth(),
            "Ej. San Fernando · Cádiz · El Puerto",
            "En servicios discrecionales o turísticos, incluye las paradas intermedias cuando existan.",
            false,
            2
        )
    }
    // The reason field appears only when a previous document is being rectified.
    if (revision != null) {
        Spacer(Modifier.height(13.dp))
        PremiumTextField(
            reasonState.value,
            { reasonState.value = it },
            "Motivo de la rectificación *",
            Modifier.fillMaxWidth(),
            "Indica qué dato se corrige y por qué",
            "Este motivo quedará asociado a la nueva versión.",
            false,
            2
        )
    }
}


@Suppress("CyclomaticComplexMethod")
private fun submitDocument(
    complete: Boolean,
    onSubmit: (CreateDocumentRequest) -> Unit,
    company: CompanyAccess,
    revision: DecaDocument?,
    preserveExistingTeam: Boolean,
    detalleState: MutableState<String>,
    paradasState: MutableState<String>,
    tipoState: MutableState<String>,
    driverIdState: MutableState<Long>,
    matriculaState: MutableState<String>,
    fechaState: MutableState<String>,
    contratanteState: MutableState<String>,
    cifState: MutableState<String>,
    origenState: MutableState<String>,
    destinoState: MutableState<String>,
    reasonState: MutableState<String>,
    teamDrivingState: MutableState<Boolean>,
    secondaryDriverIdState: MutableLongState,
    canariasState: MutableState<CanariasDetails>,
    canariasEnabledState: MutableState<Boolean>
) {
    // Construimos el detalle legal del servicio agregando (si los hay) las paradas intermedias.
    val detalleLegal = buildString {
        // Example: detail "  Excursión  ", stops " Cádiz " and type turistico give
        // "Excursión\nParadas intermedias: Cádiz".
        append(detalleState.value.trim())
        if (paradasState.value.isNotBlank() && tipoState.value in setOf("discrecional", "turistico")) {
            // With a blank detail the newline is skipped, so the text starts directly with the
            // stops line.
            if (isNotEmpty()) append("\n")
            append("Paradas intermedias: "); append(paradasState.value.trim())
        }
    }
    // The legal text is built first, but when complete is false onSubmit is never called and
    // nothing is sent.
    if (!complete) return
    // A driver id of 0 or less is sent as null, and with no revision the id is 0. teamDriving is
    // sent only for owners who are not keeping the existing team. The second driver still depends
    // on teamDrivingState alone, so it can be sent while teamDriving is null.
    onSubmit(
        CreateDocumentRequest(
            company.companyId,
            driverIdState.value.takeIf { it > 0 },
            matriculaState.value.trim(),
            fechaState.value.trim(),
            contratanteState.value.trim(),
            cifState.value.trim(),
            origenState.value.trim(),
            destinoState.value.trim(),
            tipoState.value,
            detalleLegal,
            revision?.id ?: 0,
            reasonState.value.trim(),
            teamDriving = if (company.isOwner && !preserveExistingTeam) teamDrivingState.value else null,
            // Si va en equipo, incluimos el segundo conductor; si no, null
            secondaryDriverId = if (teamDrivingState.value && secondaryDriverIdState.longValue > 0) secondaryDriverIdState.longValue else null,
            // Canarias: si se ha activado, enviamos el bloque opcional junto a la hoja
            canarias = if (canariasEnabledState.value) canariasState.value else null
        )
    )
}

@Composable
private fun RowScope.ViajerosNewFormButtonLabel(revision: DecaDocument?) {
    // The label follows the same revision check that adds the reason field, so rectifications read
    // "Crear rectificación".
    Text(if (revision == null) "Generar hoja DeCA" else "Crear rectificación", fontWeight = FontWeight.ExtraBold)
}
