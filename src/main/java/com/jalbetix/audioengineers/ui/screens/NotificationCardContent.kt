/*
 * Renders one notification as a padded column: a header row with the title, the type label and an
 * Open chip, then optional body and timestamp lines. Tapping the chip passes the notification to
 * the view model's openNotification, and nothing is stored here. Because it is a ColumnScope
 * extension, it can only be called inside a Column.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalbetix.audioengineers.data.NotificationDto

@Composable
internal fun ColumnScope.NotificationCardContent(
    notification: NotificationDto,
    viewModel: CommandCenterViewModel
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the titles all the leftover width, which keeps the chip at the right
            // edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(notification.title, fontWeight = FontWeight.Black)
                // Underscores become spaces, so "new_message" reads "new message".
                Text(notification.type.replace("_", " "), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            AssistChip(onClick = { viewModel.openNotification(notification) }, label = { Text("Open") })
        }
        // A null body or timestamp skips its Text entirely.
        notification.body?.let { Text(it, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f)) }
        notification.created_at?.let { Text(it, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.52f), fontWeight = FontWeight.Bold) }
    }
}
