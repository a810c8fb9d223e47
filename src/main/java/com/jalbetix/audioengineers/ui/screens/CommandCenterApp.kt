/*
 * Top-level composable: collects the view model's state and picks the screen for the current
 * sign-in step. Above that screen it shows a progress bar while any work runs and the current
 * status message. Every screen gets the same state snapshot and view model.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CommandCenterApp(viewModel: CommandCenterViewModel) {
    // collectAsState recomposes this tree on each new state the view model emits.
    val state by viewModel.state.collectAsState()
    Scaffold { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.statusMessage?.let {
                Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            // The when covers the four steps the view model sets, from phone entry through bio
            // data and the code to the app shell.
            when (state.step) {
                AuthStep.Phone -> PhoneScreen(state, viewModel)
                AuthStep.BioData -> BioDataScreen(state, viewModel)
                AuthStep.Otp -> OtpScreen(state, viewModel)
                AuthStep.App -> AppShell(state, viewModel)
            }
        }
    }
}
