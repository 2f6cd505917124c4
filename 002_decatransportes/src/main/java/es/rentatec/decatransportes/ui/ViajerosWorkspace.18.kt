/*
 * Builds the workspace toolbar as a column: one row of controls at least 52 dp tall and, on narrow
 * layouts only, a second full-width line for the synchronization slot. The caller owns the state,
 * passed in as MutableState holders: busy disables the company selector and the search button,
 * searchOpen is set by the search button, and collapsedSidebar and helpOpen go to the hint
 * contents. The caller also supplies the synchronization composable, which gets a modifier and a
 * flag that is true when it sits inside the row and false when it sits below it.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyAccess

// Toolbar of the workspace: navigation toggle, company selector, synchronization status,
// search button and help. On narrow screens the synchronization status goes below the row.
@Composable
private fun ToolbarContent(
    fiscalTest: Boolean, companies: List<CompanyAccess>, company: CompanyAccess, onCompanyChange: (CompanyAccess) -> Unit, collapsedSidebar: MutableState<Boolean>, searchOpen: MutableState<Boolean>, synchronization: @Composable (Modifier, Boolean) -> Unit, databaseReadyCompanyId: Long, companyId: Long, busy: MutableState<Boolean>, narrow: Boolean, helpOpen: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            WorkspaceHint(title = "Men\u00fa de navegaci\u00f3n \u00b7 Ctrl+B", body = "Pliega o ampl\u00eda el men\u00fa para aprovechar el espacio de tu pantalla.") { SidebarToggleIcon(collapsedSidebar) }
            // When narrow, the selector takes all free row width because the synchronization slot
            // is not in the row; otherwise it shares the width with that slot at 0.45 to 1, so it
            // gets about 31% (0.45 / 1.45).
            WorkspaceCompanySelector(companies = companies, selected = company, enabled = !busy.value, onSelected = onCompanyChange, modifier = Modifier.weight(if (narrow) 1f else .45f))
            if (!narrow) {
                synchronization(Modifier.weight(1f), true)
            }
            // The search button is left out entirely unless the company's subscription is active
            // and fiscal test mode is off.
            if (company.subscriptionActive && !fiscalTest) {
                // Search is enabled only when nothing is busy and the ready database belongs to
                // the selected company, so it stays disabled until the database for a newly chosen
                // company is ready.
                val canSearch = !busy.value && databaseReadyCompanyId == companyId
                val searchSelectorSemantics = Modifier.size(44.dp).semantics {
                    contentDescription = "Buscar viaje"
                    role = Role.Button
                    testTag = "MainActivity_viajeros_toolbar_search"
                }
                // The icon's own description is null because the button's semantics already carry
                // the label.
                IconButton(onClick = { searchOpen.value = true }, modifier = searchSelectorSemantics, enabled = canSearch) { Icon(Icons.Default.Search, null) }
            }
WorkspaceHint(title = "Gu\u00edas de RentaTec \u00b7 F1", body = "Consulta las instrucciones de cada apartado sin salir de tu espacio de trabajo.") { HelpHintContent(busy = busy, helpOpen = helpOpen) }
        }
        // This is the same slot that is left out of the row above, so the status shows exactly
        // once in either layout.
        if (narrow) {
            synchronization(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), false)
        }
    }
}
