/*
 * Wraps section content into items for a lazy list, passing along the snapshot and shared state it
 * receives. The clients, sort, groups, linked and unassigned items each sit in a full-width
 * SectionCard. The key functions give each row a stable identity in the list. The pager reads a
 * zero-based page index and hands page changes to PreviousPageAction and NextPageAction, which
 * receive the shared pageState.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.util.PassengerReportAnalysis
import es.rentatec.decatransportes.util.PassengerReportGroup
import es.rentatec.decatransportes.util.PassengerReportLine
import es.rentatec.decatransportes.util.PassengerReportSnapshot
import es.rentatec.decatransportes.util.PassengerReportView
import kotlin.math.min

// List items of the passenger reports screen: the cost breakdown, the client, sort,
// group, linked and unassigned sections, and the pager.

@Composable
private fun LazyItemScope.CostBreakdownItem(report: PassengerReportSnapshot, wide: Boolean) {
    ReportCostBreakdown(report, wide)
}

@Composable
private fun LazyItemScope.ClientsItem(
    report: PassengerReportSnapshot,
    clientState: MutableState<String>,
    viewState: MutableState<PassengerReportView>
) {
    // Only the first five client groups are shown
    val top = PassengerReportAnalysis.groups(report, PassengerReportView.CLIENTS).take(5)
    SectionCard(Modifier.fillMaxWidth()) {
        ClientsSectionContent(top, clientState, viewState)
    }
}

@Composable
private fun LazyItemScope.SortItem(sortState: MutableState<String>) {
    SectionCard(Modifier.fillMaxWidth()) {
        SortSectionContent(sortState)
    }
}

/**
 * Lazy list keys must be unique, so any service id must appear only once among the lines in one
 * list.
 */
private fun lineKey(line: PassengerReportLine): Any = line.service.id

@Composable
private fun LazyItemScope.GroupsItem(
    groupRows: List<PassengerReportGroup>,
    viewState: MutableState<PassengerReportView>
) {
    SectionCard(Modifier.fillMaxWidth()) {
        GroupsSectionContent(groupRows, viewState)
    }
}

private fun groupKey(group: PassengerReportGroup): Any = group.key

@Composable
private fun LazyItemScope.LinkedItem(report: PassengerReportSnapshot) {
    SectionCard(Modifier.fillMaxWidth()) {
        LinkedSectionContent(report)
    }
}

/**
 * The prefix keeps this key distinct from the unassigned key when the same incident id appears in
 * both sections of one list.
 */
private fun linkedIncidentKey(incident: PassengerIncident): Any = "linked-${incident.id}"

@Composable
private fun LazyItemScope.UnassignedItem(report: PassengerReportSnapshot) {
    SectionCard(Modifier.fillMaxWidth()) {
        UnassignedSectionContent(report)
    }
}

/**
 * Uses a different prefix from linkedIncidentKey so that the two sections never produce the same
 * key.
 */
private fun unassignedIncidentKey(incident: PassengerIncident): Any = "unassigned-${incident.id}"

@Composable
private fun LazyItemScope.PagerItem(currentPage: Int, count: Int, lastPage: Int, pageState: MutableIntState) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Pages are zero-based, so this button is disabled on the first page.
        OutlinedButton(onClick = { PreviousPageAction(currentPage, pageState) }, enabled = currentPage > 0) {
            Text("Anterior")
        }
        // Range of rows shown on this page, 30 per page
        Text(
            "${currentPage * 30 + 1}\u2013${min((currentPage + 1) * 30, count)} de $count",
            color = textMuted,
            fontSize = 12.sp
        )
        // Enabled until currentPage reaches the lastPage value passed in by the caller.
        OutlinedButton(onClick = { NextPageAction(currentPage, pageState) }, enabled = currentPage < lastPage) {
            Text("Siguiente")
        }
    }
}
