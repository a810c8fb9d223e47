package com.jalbetix.audioengineers

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith

/** Firebase updates (through the stand-ins in stubs/) reach the running app. */
@RunWith(AndroidJUnit4::class)
class FirebaseRealtimeTest : AppTestBase() {
    @Test fun firestoreMessageRaisesTheBannerAndDatabaseTypingShowsInChats() {
        launch()
        waitFor("Sunday Service")
        val messages = FirebaseFirestore.getInstance().collection("conversations").document("1").collection("messages")
        // The first snapshot after subscribing only primes what is there, so write until one is announced.
        var id = System.nanoTime()
        waitUntil {
            id++
            messages.document("$id").set(mapOf("id" to id, "sender_engineer_id" to 2L, "sender_name" to "Efua", "body" to "Stage plot updated"))
            showing("Efua: Stage plot updated")
        }
        FirebaseDatabase.getInstance("https://stub-rtdb.localhost").reference.child("typing/conversations/2/engineers/2")
            .setValue(mapOf("engineer_id" to 2L, "engineer_name" to "Efua", "typing_until" to Instant.now().plusSeconds(60).toString()))
        click("Chats")
        waitFor("Efua is typing...")
    }
}
