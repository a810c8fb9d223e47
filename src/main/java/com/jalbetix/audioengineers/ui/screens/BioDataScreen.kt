/*
 * Collects the bio data asked for when a phone must register before getting a code. Each text
 * field writes straight into the shared UI state through updateBioData, and a picked photo goes to
 * setProfilePhoto to be encoded. Submit calls completeBioData, which reads all these values back
 * from state, and Back returns to phone entry.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BioDataScreen(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    // A cancelled pick gives a null uri and is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(viewModel::setProfilePhoto) }
    // Each entry pairs a label and current value with a copy function for that field, so one loop
    // below can draw and update all nine fields.
    val fields: List<Triple<String, String, CommandCenterUiState.(String) -> CommandCenterUiState>> = listOf(
        Triple("Full name", state.fullName) { copy(fullName = it) },
        Triple("Date of birth", state.dateOfBirth) { copy(dateOfBirth = it) },
        Triple("Gender", state.gender) { copy(gender = it) },
        Triple("Zone", state.zone) { copy(zone = it) },
        Triple("Circuit", state.circuit) { copy(circuit = it) },
        Triple("Unit", state.unit) { copy(unit = it) },
        Triple("Town", state.townLocation) { copy(townLocation = it) },
        Triple("Emergency contact name", state.emergencyContactName) { copy(emergencyContactName = it) },
        Triple("Emergency contact phone", state.emergencyContactPhone) { copy(emergencyContactPhone = it) },
    )
    Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Tell us about you (${state.phone})")
        fields.forEach { (label, value, set) ->
            OutlinedTextField(value, { v -> viewModel.updateBioData { it.set(v) } }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        }
        OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Pick photo") }
        if (state.profilePhotoBase64 != null) Text("Photo attached")
        // Disabled while any work runs, which keeps a second submit from starting during the
        // first.
        Button(onClick = viewModel::completeBioData, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Submit") }
        TextButton(onClick = viewModel::backToPhone) { Text("Back") }
    }
}
