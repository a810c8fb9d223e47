/*
 * Draws the signed-in screen: a six-tab bottom bar, an optional foreground-alert banner, and the
 * body of the chosen tab. The selected tab index lives in saveable state here, not in the view
 * model. A notification route moves the tab by changing notificationRouteVersion, which this
 * screen watches. The banner's two buttons call back into the view model, which clears the alert
 * and, for Open, routes to the alert's screen.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbetix.audioengineers.R

/**
 * Order matters: each entry's index is the number matched in the when below and in the route
 * mapping, so reordering here without changing both shows the wrong tab body.
 */
private val tabs = listOf(
    MainTab("Events", R.drawable.ic_nav_events),
    MainTab("Chats", R.drawable.ic_nav_chats),
    MainTab("Engineers", R.drawable.ic_nav_engineers),
    MainTab("Notifications", R.drawable.ic_nav_notifications),
    MainTab("Training", R.drawable.ic_nav_training),
    MainTab("Profile", R.drawable.ic_nav_profile),
)

@Composable
internal fun AppShell(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    // rememberSaveable keeps the chosen tab across configuration changes; it starts on Events at
    // index 0.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on the version rather than the screen name, so a second route to the same screen still
    // reselects the tab after the user has moved away.
    LaunchedEffect(state.notificationRouteVersion) {
        // Version 0 means no route has been opened yet, so the first composition leaves the tab
        // alone. Once routed, "chat" selects Chats (1), "event" or "live-service" select Events
        // (0), and any other value, including null, selects Notifications (3).
        if (state.notificationRouteVersion > 0) selected = when (state.notificationScreen) {
            "chat" -> 1
            "event", "live-service" -> 0
            else -> 3
        }
    }
    Scaffold(bottomBar = {
        NavigationBar {
            tabs.forEachIndexed { index, tab ->
                NavigationBarItem(
                    selected = selected == index,
                    onClick = { selected = index },
                    icon = { Icon(painterResource(tab.iconRes), contentDescription = null) },
                    label = { Text(tab.label, Modifier.wrapContentWidth(unbounded = true), maxLines = 1, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, letterSpacing = 0.sp)) }
                )
            }
        }
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            state.foregroundAlert?.let { ForegroundAlertBanner(it, viewModel) }
            // weight(1f) gives the tab body whatever height is left after the banner.
            Box(Modifier.weight(1f)) {
                when (selected) {
                    0 -> EventsTab(state, viewModel)
                    1 -> ChatsTab(state, viewModel)
                    2 -> EngineersTab(state, viewModel)
                    3 -> NotificationsTab(state, viewModel)
                    4 -> TrainingTab(state, viewModel)
                    else -> ProfileTab(state, viewModel)
                }
            }
        }
    }
}

@Composable
private fun ForegroundAlertBanner(alert: ForegroundAlert, viewModel: CommandCenterViewModel) {
    Card(Modifier.fillMaxWidth().padding(12.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(alert.title, fontWeight = FontWeight.Black)
            Text(alert.body)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.openForegroundAlert() }) { Text("Open") }
                OutlinedButton(onClick = { viewModel.dismissForegroundAlert() }) { Text("Dismiss") }
            }
        }
    }
}
