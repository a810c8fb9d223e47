/*
 * Phone-entry step of sign-in: a country dial-code picker and a local-number field, with Continue
 * handing off to the view model's checkPhone. The selected country is looked up from
 * state.countryDialCode on each composition. The only local state is whether the menu is open.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each entry holds a country name, its dial code and an example local number that is shown as the
 * field's placeholder. PhoneScreen looks entries up by dial code, so codes should be unique, and
 * the first entry serves as the fallback.
 */
internal val countryDialCodes = listOf(
    CountryDialCode("Ghana", "+233", "24 123 4567"),
    CountryDialCode("Nigeria", "+234", "803 123 4567"),
    CountryDialCode("Togo", "+228", "90 12 34 56"),
    CountryDialCode("Ivory Coast", "+225", "07 12 34 5678"),
    CountryDialCode("United Kingdom", "+44", "7400 123456"),
)

@Composable
internal fun PhoneScreen(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    var open by remember { mutableStateOf(false) }
    // If the state's code matches no entry, the first entry is shown. The list therefore must not
    // be empty, or indexing [0] throws.
    val country = countryDialCodes.firstOrNull { it.code == state.countryDialCode } ?: countryDialCodes[0]
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box {
            OutlinedButton(onClick = { open = true }) { Text("${country.country} ${country.code}") }
            // Dismissing the menu by tapping outside it closes the menu without changing the
            // country. Choosing an item both informs the view model and closes the menu.
            DropdownMenu(open, { open = false }) {
                countryDialCodes.forEach {
                    DropdownMenuItem(text = { Text("${it.country} ${it.code}") }, onClick = { viewModel.selectCountry(it); open = false })
                }
            }
        }
        // The placeholder shows the chosen country's example number only while the field is empty.
        OutlinedTextField(
            state.phoneLocalInput, viewModel::updatePhoneLocalInput, Modifier.fillMaxWidth(),
            label = { Text("Phone number") }, placeholder = { Text(country.example) }, singleLine = true
        )
        Button(onClick = viewModel::checkPhone, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Continue") }
    }
}
