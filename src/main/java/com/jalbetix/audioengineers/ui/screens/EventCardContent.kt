/*
 * Renders the body of one event card: a header with title, time and a status badge, an optional
 * "Next up" chip, then role, duty, attendance and checklist-progress lines. Action buttons hand
 * the event id to the view model, and the checklist panel appears only when the UI state selects
 * this event.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalbetix.audioengineers.data.CachedEvent

@Composable
internal fun ColumnScope.EventCardContent(
    highlighted: Boolean,
    event: CachedEvent,
    viewModel: CommandCenterViewModel,
    state: CommandCenterUiState,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title column all width the badge leaves free, pushing the badge
            // to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(event.title, fontWeight = FontWeight.Black)
                Text(event.time, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f))
            }
            Badge { Text(event.confirmationStatus) }
        }
        // The chip appears only when the caller passes highlighted as true.
        if (highlighted) AssistChip(
            onClick = {},
            label = { Text("Next up") }
        )
        Text(event.role, fontWeight = FontWeight.Bold)
        Text(
            "Duty: ${event.confirmationStatus}",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
            fontWeight = FontWeight.Bold
        )
        Text(
            "Attendance: ${event.attendanceStatus}",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
            fontWeight = FontWeight.Bold
        )
        // Shows done over total from the cached event, e.g. 2 of 5 items reads "Checklist 2/5".
        Text(
            "Checklist ${event.checklistDoneCount}/${event.checklistTotalCount}",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
            fontWeight = FontWeight.Bold
        )
        // Giving both children weight 1f splits the row evenly between Confirm and the location
        // check-in button.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { viewModel.confirmDuty(event.id) },
                modifier = Modifier.weight(1f),
                content = { Text("Confirm") }
            )
            LocationCheckInButton(event.id, viewModel, Modifier.weight(1f))
        }
        // The click calls toggleChecklist with this event's id, and the panel condition below
        // reads state.selectedEventIdForChecklist.
        Button(
            onClick = { viewModel.toggleChecklist(event.id) },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Checklist") }
        )

        // Only the event currently selected for the checklist shows its panel.
        if (state.selectedEventIdForChecklist == event.id) {
            // The panel gets the whole UI state and view model along with the event id.
            EventChecklistPanel(event.id, state, viewModel)
        }
    }
}
