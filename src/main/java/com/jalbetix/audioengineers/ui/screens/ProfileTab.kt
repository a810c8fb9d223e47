/*
 * Profile tab: shows the signed-in phone, whether a push device token is registered, an optional
 * dimmed connection message and a sign-out button that calls the view model.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ProfileTab(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Signed in as ${state.phone}", fontWeight = FontWeight.Black)
        Text(if (state.deviceTokenRegistered) "Push notifications registered" else "Push notifications not registered")
        // The line is skipped entirely when deviceConnectionMessage is null.
        state.deviceConnectionMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f)) }
        Button(onClick = { viewModel.signOut() }) { Text("Sign out") }
    }
}
