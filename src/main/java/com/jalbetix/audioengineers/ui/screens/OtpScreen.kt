/*
 * Code-entry step of sign-in: shows the phone number the code went to, a single-line code field
 * bound to state.otp, and Verify and Back actions that all delegate to the view model.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun OtpScreen(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Enter the code sent to ${state.phone}")
        // The field is controlled: each keystroke goes to updateOtp, and the shown text changes
        // only when state.otp is updated.
        OutlinedTextField(state.otp, viewModel::updateOtp, Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true)
        // Verify is disabled while state.loading is true, which blocks repeated submissions during
        // a pending check.
        Button(onClick = viewModel::verifyOtp, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Verify") }
        TextButton(onClick = viewModel::backToPhone) { Text("Back") }
    }
}
