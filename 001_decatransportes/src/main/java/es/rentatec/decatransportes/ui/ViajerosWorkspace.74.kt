/*
 * Builds the company picker of the passengers workspace from a list of CompanyAccess entries and
 * the active one. The selector label shows the active legal name, and adds a dropdown marker only
 * when the list holds more than one entry. The menu renders one item per entry, and each click
 * hands the company, the onSelect callback and the shared open MutableState to
 * selectCompanyMenuItem. Two helpers read and write that open flag.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CompanyAccess

// Button content of the workspace company selector: active company label and, when
// there is more than one company, a dropdown marker.
@Composable
private fun RowScope.CompanySelectorLabel(companies: List<CompanyAccess>, selected: CompanyAccess) {
    // weight(1f) gives the text column all remaining row width, so the marker sits at the row's
    // end.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("VIAJEROS · EMPRESA ACTIVA", color = textMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
        Text(selected.legalName, color = brandNavy, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
    // With one or zero companies the marker is left out; for example, size 1 gives 1 > 1, which is
    // false.
    if (companies.size > 1) {
        Text(" ▾", color = textMuted)
    }
}

// Dropdown content: one item per company.
@Composable
private fun ColumnScope.CompanyMenuItems(companies: List<CompanyAccess>, onSelect: (CompanyAccess) -> Unit, open: MutableState<Boolean>) {
    companies.forEach { company ->
        DropdownMenuItem(
            text = { CompanyLegalNameItem(company) },
            onClick = { selectCompanyMenuItem(onSelect, company, open) }
        )
    }
}

@Composable
private fun CompanyLegalNameItem(company: CompanyAccess) {
    Text(company.legalName)
}

/**
 * Reading value during composition makes the caller recompose after later writes.
 */
private fun companyMenuOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setCompanyMenuOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}
