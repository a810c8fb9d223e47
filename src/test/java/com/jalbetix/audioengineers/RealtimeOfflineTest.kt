/*
 * Drives the app's screens against the stub servers to check live socket updates and offline
 * queuing. The first test needs the socket subscribed before a typing event can show. It then
 * checks read receipts, that only another engineer's message raises a banner, and that the event
 * screen reaches the same chat. The second test stops the servers, queues four actions from cached
 * data, restarts the stubs and checks what the backend stored.
 */
package com.jalbetix.audioengineers

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalbetix.audioengineers.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RealtimeOfflineTest : AppTestBase() {
    /**
     * Lets the UI settle, then returns the types of outbox rows still pending, sorted so the
     * result does not depend on queue order.
     */
    private fun pending() = compose.waitForIdle().let { runBlocking { AppDatabase.get(app).outbox().pending() }.map { it.type }.sorted() }

    private fun openSoundTeam() {
        click("Chats")
        waitFor("Sound Team")
        click("Sound Team")
        waitFor("Soundcheck moves to 6:30am on Sunday.")
    }

    @Test fun efuasTypingAndMessageArriveLiveOwnMessageRaisesNoBannerAndBannerOpensTheChat() {
        launch()
        click("Chats")
        waitFor("Sound Team")
        var sent = 0L // the socket subscribes a moment after sign-in: repeat Efua's typing until it shows
        waitUntil {
            // Posts again only after 500 ms, so the polling loop does not flood the backend with
            // typing events.
            if (System.currentTimeMillis() - sent > 500) sent = System.currentTimeMillis().also { post("mobile/conversations/1/typing", "{}") }
            showing("Efua Mensah is typing...")
        }
        click("Sound Team")
        waitFor("Soundcheck moves to 6:30am on Sunday.")
        type("Message", "Wedges are rung out.")
        clickIcon("Send")
        seeInThread("Wedges are rung out.")
        post("mobile/conversations/1/read", "{}") // its conversation.read follows our message.sent on the socket
        // The stub counts readers other than the sender, so the one read posted above yields Read
        // by 1 beside this message.
        waitUntil { compose.onAllNodes(hasText("Read by 1") and hasAnySibling(hasText("Wedges are rung out."))).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(showing("Dismiss"))
        // This message comes from the other engineer, so unlike ours it should raise the Dismiss
        // banner.
        assertEquals(201, post("mobile/messages", """{"conversation_id":1,"body":"Mics are patched."}"""))
        seeInThread("Mics are patched.")
        waitFor("Dismiss")
        waitFor("New message", substring = true)
        click("Back")
        click("Events")
        waitFor("Sunday Service")
        click("Open")
        seeInThread("Mics are patched.")
    }

    @Test fun offlineActionsQueueInOutboxAndAreDeliveredLater() {
        launch()
        openSoundTeam()
        servers.stop()
        // Relaunched with the servers down, the home screen must come from the local database.
        launch()
        waitFor("Next up")
        val cachedFirst = runBlocking { AppDatabase.get(app).events().all() }.first()
        assertTrue(showing(cachedFirst.title))
        // A fixed GPS fix gives the check-in coordinates to queue; the same numbers are asserted
        // on the backend below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 5.6037; longitude = -0.187 })
        click("Feedback")
        click("Confirm")
        click("Check in")
        openSoundTeam()
        type("Message", "Offline hello")
        clickIcon("Send")
        waitUntil { pending() == listOf("chat_message", "event_check_in", "event_confirm", "live_alert") }
        servers = startStubs()
        launch()
        waitUntil { pending().isEmpty() }
        val first = backend.events.first { it.id == cachedFirst.id }
        val kwame = first.assignments.first { it.engineer_id == 1L }
        assertEquals(listOf("confirmed", "checked_in", 5.6037, -0.187), listOf(kwame.confirmation_status, kwame.attendance_status, kwame.latitude, kwame.longitude))
        assertEquals("Feedback", first.alerts.single().alert_type)
        assertEquals("Offline hello", backend.messages.last().body)
    }
}
