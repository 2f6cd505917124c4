package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyCollaborator

@Composable
fun CompanyCollaboratorsScreen(api: DecaApiClient, token: String, companyId: Long) {
    val directory = rememberCollaborators(api, token, companyId)
    // Keyed on token and companyId, so switching company or session clears the search and closes
    // any open dialog instead of carrying it to another company.
    val query = remember(token, companyId) { mutableStateOf("") }
    val editor = remember(token, companyId) { mutableStateOf<CompanyCollaborator?>(null) }
    val archiving = remember(token, companyId) { mutableStateOf<CompanyCollaborator?>(null) }
    val rows = directory.rows.filter { collaboratorMatches(it, query.value) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PageHeader("Colaboradores", "Empresas de autocares y sus contactos para compartir partes de trabajo.") {
            // sortOrder counts all loaded rows, not the filtered ones, so a new collaborator goes
            // after every existing one even while a search is active.
            TextButton(onClick = {
                editor.value = CompanyCollaborator(companyId = companyId, sortOrder = directory.rows.size)
            }) { Icon(Icons.Default.Add, contentDescription = null); Text("Añadir") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query.value, { query.value = it }, modifier = Modifier.weight(1f), label = { Text("Buscar") }, singleLine = true)
            // Disabled while loading so a refresh cannot be requested again while one is still
            // running.
            TextButton(onClick = { directory.reload += 1 }, enabled = !directory.loading) { Text("Refrescar") }
        }
        if (directory.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        directory.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Shown only once loading finished without error, so the empty hint never flashes during a
        // load or sits next to an error.
        if (!directory.loading && directory.error == null && rows.isEmpty()) {
            Text(if (query.value.isBlank()) "Añade la primera empresa colaboradora." else "No hay colaboradores para esta búsqueda.", color = textMuted)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Keys are the collaborator ids, so ids must be unique within rows or LazyColumn will
            // throw.
            items(rows, key = { it.id }) { collaborator ->
                CollaboratorRow(
                    collaborator = collaborator,
                    enabled = !directory.saving,
                    onEdit = { editor.value = collaborator },
                    onArchive = { archiving.value = collaborator },
                )
            }
        }
    }
    editor.value?.let { collaborator ->
        CollaboratorEditorDialog(
            api = api,
            token = token,
            companyId = companyId,
            initial = collaborator,
            onDismiss = { editor.value = null },
            onSaved = { _ ->
                editor.value = null
                directory.reload += 1
            },
        )
    }
    // Archiving and undoing both change stored data, so each closes the dialog and reloads the
    // list.
    archiving.value?.let { collaborator ->
        CollaboratorArchiveDialog(
            api = api,
            token = token,
            companyId = companyId,
            collaborator = collaborator,
            onDismiss = { archiving.value = null },
            onArchived = { _ ->
                archiving.value = null
                directory.reload += 1
            },
            onUndo = {
                archiving.value = null
                directory.reload += 1
            },
        )
    }
}
