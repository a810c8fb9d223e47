/*
 * Event tab tests: confirming a duty, checking in with and without a location fix, ticking a
 * checklist item and sending a live alert. Each is checked on screen and in the backend's stored
 * event data.
 */
package com.jalbetix.audioengineers

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class EventsTest : AppTestBase() {
    /**
     * Returns engineer 1's assignment on the given event, the account the tests sign in as. Throws
     * NoSuchElementException if the event or the assignment is missing.
     */
    private fun kwameOnEvent(id: Long) = backend.events.first { it.id == id }.assignments.first { it.engineer_id == 1L }

    @Test fun eventsShowNextUpAndConfirmChangesDuty() {
        launch()
        waitFor("Sunday Service")
        assertTrue(showing("Next up") && showing("2026-01-11 07:30"))
        // textOf returns the full text of the first node containing Duty:, so the prefix is
        // stripped to compare the status alone.
        assertEquals("pending", textOf("Duty:").removePrefix("Duty: "))
        click("Confirm")
        waitFor("Duty confirmed.")
        waitUntil { textOf("Duty:") == "Duty: confirmed" }
        assertEquals("confirmed", kwameOnEvent(1).confirmation_status)
        // Scrolls the events list to another event to show that it is listed too.
        // performScrollToNode fails if that event is absent.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Choir Rehearsal"))
    }

    @Test fun checkInSendsTheDevicePositionOrSaysThereIsNoFix() {
        // The permission is granted so that the button calls checkIn directly instead of launching
        // the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        waitFor("Sunday Service")
        click("Check in")
        waitFor("No location fix yet.")
        // With no last known location on any provider, the app reports no fix and the assignment
        // keeps a null latitude.
        assertNull(kwameOnEvent(1).latitude)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 5.6037; longitude = -0.187 }
        // Setting a GPS fix makes the first provider in the app's GPS, network, passive order
        // return it.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        click("Check in")
        waitFor("Checked in.")
        val asg = kwameOnEvent(1)
        assertEquals(listOf(5.6037, -0.187, "checked_in"), listOf(asg.latitude, asg.longitude, asg.attendance_status))
    }

    @Test fun checklistOpensTicksAnItemAndCloses() {
        launch()
        waitFor("Checklist 1/3")
        click("Checklist")
        waitFor("Charge wireless mics")
        assertTrue(showing("Line check") && showing("Verify stream mix"))
        // Clicks the first unticked checkbox. The backend check below names the item expected to
        // become done.
        compose.onAllNodes(isToggleable() and isOff()).onFirst().scrollAndClick()
        waitFor("Checklist 2/3")
        assertTrue(backend.events[0].checklist.first { it.label == "Charge wireless mics" }.done)
        // Tapping Checklist again closes the panel, after which no toggleable nodes remain.
        click("Checklist")
        waitUntil { !showing("Line check") }
        assertTrue(compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isEmpty())
    }

    @Test fun liveServiceAlertReachesTheFirstEvent() {
        launch()
        waitFor("Sunday Service")
        // Feedback is a live-alert button. Its alert should be stored on event 1 with lane FOH.
        click("Feedback")
        waitFor("Feedback sent to live-service channel.")
        val alert = backend.events.first { it.id == 1L }.alerts.single()
        assertEquals("Feedback" to "FOH", alert.alert_type to alert.lane)
    }
}
