/*
 * Builds the events tab and two pieces used on event cards: a location check-in button and a
 * checklist panel. The tab shows a row of live-alert buttons above one card per event, and each
 * card's content comes from EventCardContent along with whether it is the first event. Check-in
 * asks the view model to record the device's last known position, and requests fine-location
 * permission first when it is not held. Checklist ticks go straight to the view model, which owns
 * the item state that is read back from the UI state.
 */
package com.jalbetix.audioengineers.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Each pair is an alert label and the lane it is sent to. The label is also the button text, and
 * the three buttons share one row at equal widths.
 */
private val liveAlerts = listOf("Feedback" to "FOH", "Mic down" to "Stage", "Need power" to "Stage")

@Composable
internal fun EventsTab(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                liveAlerts.forEach { (alert, lane) ->
                    OutlinedButton(
                        onClick = { viewModel.sendLiveAlert(alert, lane) },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(4.dp)
                    ) { Text(alert) }
                }
            }
        }
        // Keys come from event ids, so ids must be unique. The boolean passed is true only for the
        // item at index 0, which is the first event in state order.
        itemsIndexed(state.events, key = { _, event -> event.id }) { index, event ->
            Card(Modifier.fillMaxWidth()) { EventCardContent(index == 0, event, viewModel, state) }
        }
    }
}

@Composable
internal fun LocationCheckInButton(eventId: Long, viewModel: CommandCenterViewModel, modifier: Modifier) {
    val context = LocalContext.current
    // This lambda is shared by the button and the permission callback, so the location read runs
    // only once permission is known to be granted.
    val checkIn = {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // Providers are tried in the order GPS, network, passive, and the first non-null
            // last-known location wins. No fresh fix is requested, so when no provider has a
            // cached location the user is told there is no fix.
            val fix = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                .firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
            if (fix == null) viewModel.showMessage("No location fix yet.")
            else viewModel.checkIn(eventId, fix.latitude, fix.longitude)
        } catch (e: SecurityException) {
            viewModel.showMessage("Location permission is needed to check in.")
        }
    }
    // The launcher is registered during composition rather than inside onClick. Its callback runs
    // checkIn only when the permission is granted.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) checkIn() else viewModel.showMessage("Location permission is needed to check in.")
    }
    Button(
        onClick = {
            val permission = Manifest.permission.ACCESS_FINE_LOCATION
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) checkIn()
            else launcher.launch(permission)
        },
        modifier = modifier,
        content = { Text("Check in") }
    )
}

@Composable
internal fun EventChecklistPanel(eventId: Long, state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    Column {
        // The empty-list message and the loop are not exclusive, but an empty list makes the loop
        // draw nothing, so only the message shows.
        if (state.eventChecklistItems.isEmpty()) Text("No checklist items.")
        state.eventChecklistItems.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox shows item.done from state and does not toggle itself. The new
                // value goes to the view model together with the event id and the whole item, and
                // the box changes only when updated state arrives.
                Checkbox(checked = item.done, onCheckedChange = { viewModel.setChecklistItem(eventId, item, it) })
                Text(item.label)
            }
        }
    }
}
