/*
 * Tests for the list tabs and for navigation into conversations: engineers, notifications, a push
 * intent carrying screen and entity_id extras, and training items that open links or queue
 * downloads.
 */
package com.jalbetix.audioengineers

import android.app.DownloadManager
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ListsTest : AppTestBase() {
    @Test fun engineersTabShowsNamePhoneRoleAndStatus() {
        launch()
        waitFor("Sunday Service")
        click("Engineers")
        waitFor("Efua Mensah")
        assertTrue(listOf("+233201234568", "Monitor Engineer", "offline", "Kwame Asante", "FOH Engineer", "active").all { showing(it) })
    }

    @Test fun openingTheChatNotificationLandsInThatConversation() {
        launch()
        waitFor("Sunday Service")
        click("Notifications")
        waitFor("New message from Efua Mensah")
        assertTrue(showing("You are on FOH for Sunday Service"))
        // Several cards have an Open button, so the target is narrowed to the one beside the chat
        // notification's title.
        compose.onNode(hasText("Open") and hasAnySibling(hasText("New message from Efua Mensah"))).scrollAndClick()
        waitFor("Soundcheck moves to 6:30am on Sunday.")
        assertTrue(showing("Back"))
    }

    @Test fun pushIntentOpensItsConversation() {
        // The extras screen=chat and entity_id=2 route straight to conversation 2, whose message
        // differs from the first thread's.
        launch(intent = Intent(app, MainActivity::class.java).putExtra("screen", "chat").putExtra("entity_id", 2L))
        waitFor("Can you cover monitors on Wednesday?")
        assertTrue(showing("Back") && !showing("Soundcheck moves to 6:30am on Sunday."))
    }

    @Test fun trainingOpensLinksAndDownloadsThroughDownloadManager() {
        launch()
        waitFor("Sunday Service")
        click("Training")
        waitFor("Mixing vocals")
        click("Open")
        waitFor("Opening Mixing vocals.")
        // nextStartedActivity returns the intent of the activity the app started, here the view
        // intent for the first material's link.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/training/mixing-vocals", view.action to view.dataString)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Each pair names a button and a text on the same card. The loop waits for the request
        // count to reach i+1, so requests 0 to 2 match the three clicks in order.
        listOf("Open" to "Gain staging", "Download" to "RF", "Download" to "Version 2.1").forEachIndexed { i, (button, card) ->
            val target = hasText(button) and hasAnySibling(hasText(card))
            compose.onNode(hasScrollAction()).performScrollToNode(target)
            compose.onNode(target).performClick()
            waitUntil { downloads.requestCount == i + 1 }
        }
        val requests = (0L..2L).map { shadowOf(downloads.getRequest(it)) }
        // The three downloads hit files/1, files/2 and files/4, in click order.
        assertEquals(listOf(1, 2, 4).map { BuildConfig.API_BASE_URL + "files/$it" }, requests.map { it.uri.toString() })
        // Every queued request carries the signed-in account's bearer token header.
        assertTrue(requests.all { r -> r.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer $KWAME_TOKEN" } })
        // The third request, for the scene file, saves under a name ending in the scene's version.
        assertTrue(requests[2].destination.toString().endsWith("/Sunday-FOH-2.1"))
    }
}
