/*
 * Shows either the conversation list or one open thread, chosen by whether a conversation is
 * selected in state. Tapping a row opens it through the view model; the thread offers a draft box
 * and buttons to attach a file, record a voice note and send. Recording checks the microphone
 * permission first and asks for it when missing, starting only once it is granted. Each bubble
 * shows sender, body, an optional attachment with a download button, time, delivery state and a
 * read count.
 */
package com.jalbetix.audioengineers.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalbetix.audioengineers.R
import com.jalbetix.audioengineers.data.CachedMessage

@Composable
internal fun ChatsTab(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    // openConversation sets the selected id and closeConversation clears it, so those two calls
    // switch between the list and the thread.
    if (state.selectedConversationId == null) ConversationList(state, viewModel) else ChatThread(state, viewModel)
}

@Composable
private fun ConversationList(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows are keyed by conversation id so they keep their identity when a reload changes the
        // order.
        items(state.conversations, key = { it.id }) { c ->
            Card(Modifier.fillMaxWidth().clickable { viewModel.openConversation(c.id) }) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(c.title, fontWeight = FontWeight.Black)
                        // A live typing summary from realtime updates wins over the row's own
                        // typing preview, which wins over the last-message preview.
                        Text(state.typingConversations[c.id] ?: c.typingPreview ?: c.preview)
                        Text(c.status, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    }
                    if (c.unreadCount > 0) Badge { Text("${c.unreadCount}") }
                }
            }
        }
    }
}

@Composable
private fun ChatThread(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    val context = LocalContext.current
    // Accepts any file type; a cancelled pick gives null and sends nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.sendAttachment(it) }
    }
    // Runs after the permission dialog; a refusal only shows a status message and records nothing.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startVoiceNote() else viewModel.showMessage("Microphone permission is needed for voice notes.")
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        TextButton(onClick = { viewModel.closeConversation() }) { Text("Back") }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by message id, so reloading the thread keeps existing bubbles in place.
            items(state.messages, key = { it.id }) { MessageBubble(it, viewModel) }
        }
        if (state.attachmentSending) Text("Sending attachment...", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            value = state.messageDraft,
            onValueChange = { viewModel.updateMessageDraft(it) },
            label = { Text("Message") },
            modifier = Modifier.fillMaxWidth()
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            ChatButton(R.drawable.ic_chat_attach, "Attach", "Attach") { picker.launch("*/*") }
            ChatButton(
                R.drawable.ic_chat_mic,
                if (state.voiceRecording) "Stop" else "Record",
                if (state.voiceRecording) "Stop recording" else "Record voice note",
                active = state.voiceRecording
            ) {
                val permission = Manifest.permission.RECORD_AUDIO
                // While recording, the button stops; otherwise it starts at once if the permission
                // is already held and asks for it only when not.
                when {
                    state.voiceRecording -> viewModel.stopVoiceNote()
                    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED -> viewModel.startVoiceNote()
                    else -> micPermission.launch(permission)
                }
            }
            // sendMessage ignores a draft that is blank after trimming, so Send does nothing then.
            ChatButton(R.drawable.ic_chat_send, "Send", "Send") { viewModel.sendMessage() }
        }
    }
}

// The placeholder keeps its own colour and a word names the button; an active button is filled
@Composable
private fun ChatButton(icon: Int, word: String, description: String, active: Boolean = false, onClick: () -> Unit) {
    // Active buttons use the error container colours, so a running recording stands out from the
    // other buttons.
    val colors = if (!active) ButtonDefaults.textButtonColors() else ButtonDefaults.textButtonColors(
        containerColor = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer
    )
    TextButton(onClick = onClick, colors = colors) {
        Icon(painterResource(icon), contentDescription = description, tint = Color.Unspecified)
        Text(word, Modifier.padding(start = 6.dp))
    }
}

@Composable
private fun MessageBubble(message: CachedMessage, viewModel: CommandCenterViewModel) {
    val dim = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f)
    // Own messages align to the end of the row, others to the start.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (message.isMine) Alignment.End else Alignment.Start) {
        Card {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(message.senderName, fontWeight = FontWeight.Bold)
                Text(message.body)
                message.attachmentSummary?.let { summary ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight with fill = false lets a long summary shrink to leave room for
                        // the button without stretching a short one.
                        Text(summary, Modifier.weight(1f, fill = false), color = MaterialTheme.colorScheme.primary)
                        ChatButton(R.drawable.ic_chat_download, "Download", "Download attachment") { viewModel.openMessageAttachment(message) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(message.createdAt, color = dim, style = MaterialTheme.typography.bodySmall)
                    Text(message.deliveryState, color = dim, style = MaterialTheme.typography.bodySmall)
                }
                // The read line appears only when at least one reader is counted.
                if (message.readByCount > 0) Text("Read by ${message.readByCount}", color = dim, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
