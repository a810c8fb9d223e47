/*
 * Shows the notification list as cards, or a single padded message and nothing else when the list
 * is empty. Card bodies come from NotificationCardContent, while item keys and content types come
 * from helper functions.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun NotificationsTab(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    if (state.notifications.isEmpty()) {
        Text("No notifications.", Modifier.padding(16.dp))
        // The early return skips building the LazyColumn entirely for an empty list.
        return
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // This uses the count-and-index overload, so every lambda reads state.notifications by
        // index. Keys come from notificationsTabItemKey given an id selector, and the content type
        // lets Compose reuse cards of matching kind.
        items(
            count = state.notifications.size,
            key = { index -> notificationsTabItemKey({ it.id }, state.notifications, index) },
            contentType = { index -> notificationsTabDefaultContentType(state.notifications[index]) }
        ) { index ->
            Card(Modifier.fillMaxWidth()) { NotificationCardContent(state.notifications[index], viewModel) }
        }
    }
}
