/*
 * Builds the support page of the workspace and a small "Nuevo" action button. The support content
 * stacks a header, a row of three metric cards, a chat card and two static information cards. It
 * does not read or write the chat state itself. The caller's MutableState holders (conversation,
 * loading, error, sending, draft message) are passed unchanged to
 * RentaTecSupportScreenCardContent, so that state lives with the caller rather than inside this
 * page.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope so its children are placed straight into the caller's Column instead of
 * a new container. The caller must therefore supply the vertical layout and any scrolling.
 */
@Composable
private fun ColumnScope.rentaTecSupportContent(
    company: CompanyAccess,
    installId: String,
    scope: CoroutineScope,
    api: DecaApiClient,
    token: String,
    conversation: MutableState<AppSupportConversation?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
    message: MutableState<String>
) {
    PageHeader("Soporte BusLink", "Chat directo con Soporte usando la misma conversación que buslink.example.")
    Spacer(Modifier.height(16.dp))
    // Each card gets weight(1f), so the three share the row width equally after the two 12dp gaps.
    // Top alignment keeps cards of different text heights lined up at their upper edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        MetricCard("Versión", "1.9.29", "build 216", Modifier.weight(1f))
        // The "Activa" label is fixed text and is not derived from any field of company; only
        // legalName comes from the model.
        MetricCard("Empresa", "Activa", company.legalName, Modifier.weight(1f))
        // takeLast(12) shows only the tail of the installation id, for example the last 12 of a
        // 36-character id. An id of 12 characters or fewer is shown whole.
        MetricCard("Instalación", installId.takeLast(12), "identificador de soporte", Modifier.weight(1f))
    }
    Spacer(Modifier.height(16.dp))
    ElevatedCard(shape = RoundedCornerShape(18.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
        // All chat behaviour, including loading, sending and error display, is handled by this
        // call using the api, token and scope passed through.
        RentaTecSupportScreenCardContent(
                    api = api,
                    token = token,
                    company = company,
                    scope = scope,
                    conversation = conversation,
                    loading = loading,
                    error = error,
                    sending = sending,
                    message = message
                )
    }
    Spacer(Modifier.height(12.dp))
    ElevatedCard(shape = RoundedCornerShape(18.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Acciones rápidas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
            Text("Deja el chat listo para responder dudas frecuentes de movilidad, puntualidad y acceso.", style = MaterialTheme.typography.bodyMedium, color = Color(0xFF64748B))
        }
    }
    Spacer(Modifier.height(12.dp))
    ElevatedCard(shape = RoundedCornerShape(18.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Enlaces útiles", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
            Text("buslink.example/#soporte", style = MaterialTheme.typography.bodyMedium)
            Text("buslink.example/#contacto", style = MaterialTheme.typography.bodyMedium)
            Text("info@buslink.example", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Calls onNew on each click and keeps no state of its own.
 */
@Composable
private fun viajerosDashboardNewButton(onNew: () -> Unit) {
    // The icon has a null content description, so accessibility services rely on the adjacent
    // "Nuevo" text.
    Button(onClick = onNew) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(8.dp)); Text("Nuevo") }
}
