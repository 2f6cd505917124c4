/*
 * Holds Compose-observed state for a collaborator list, and merges each saved record into its
 * rows.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import es.rentatec.decatransportes.model.CompanyCollaborator

class CollaboratorDirectoryState {
    var rows by mutableStateOf<List<CompanyCollaborator>>(emptyList())
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var reload by mutableIntStateOf(0)

    fun saved(record: CompanyCollaborator) {
        // Drops any row with the record's id, re-adds the record only if active, then re-sorts
        // case-insensitively by name, so deactivating removes it.
        rows = (rows.filterNot { it.id == record.id } + listOfNotNull(record.takeIf { it.active }))
            .sortedBy { it.name.lowercase() }
    }
}
