/*
 * Renders state.engineers as a lazily built, scrolling column of full-width cards, one card per
 * engineer, stacking the name, phone, role and a dimmed status line.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun EngineersTab(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keying items by engineer id keeps each card's composition tied to the same engineer when
        // the list is refreshed or reordered. Ids must be unique within the list, because
        // duplicate keys make LazyColumn throw.
        items(state.engineers, key = { it.id }) { engineer ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(engineer.name, fontWeight = FontWeight.Black)
                    Text(engineer.phone)
                    Text(engineer.role, fontWeight = FontWeight.Bold)
                    // Status is drawn at 62% of the surface text colour's opacity, so it reads as
                    // secondary to the three lines above it.
                    Text(engineer.status, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f))
                }
            }
        }
    }
}
