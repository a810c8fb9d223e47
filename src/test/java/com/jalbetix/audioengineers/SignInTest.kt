/*
 * Walks the sign-in flow against the stub backend: a known number through OTP, empty and refused
 * numbers, a new number through bio data, and a stored session through sign-out. The OTP is taken
 * from the Debug code text on screen. The last test reads presence straight from the in-memory
 * Realtime Database stub to see it go online and then back to offline after sign-out.
 */
package com.jalbetix.audioengineers

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTestBase() {
    private fun enterOtpFromMessage() {
        waitFor("Debug code:", substring = true)
        // Keeps the digits after the label, e.g. "Debug code: 042917" gives "042917"; the stub
        // pads codes to six digits.
        val code = Regex("Debug code: (\\d+)").find(textOf("Debug code:"))!!.groupValues[1]
        type("Code", code)
        click("Verify")
    }

    @Test fun knownPhoneSignsInWithOtpAndRegistersDevice() {
        launch(token = null)
        waitFor("Ghana +233")
        type("Phone number", "241234567")
        click("Continue")
        enterOtpFromMessage()
        waitFor("Sunday Service")
        val token = runBlocking { session.authToken.first() }
        // Verification must have stored a fresh token, not the seeded one.
        assertTrue(token!!.isNotBlank() && token != KWAME_TOKEN)
        assertEquals(KWAME_PHONE, runBlocking { session.phone.first() })
        click("Profile")
        waitFor("Push notifications registered")
        waitFor("Signed in as +233241234567")
    }

    @Test fun emptyAndRefusedNumbersStayOnThePhoneStep() {
        launch(token = null)
        waitFor("Continue")
        click("Continue")
        waitFor("Enter your phone number.")
        // The stub answers check-phone for a non-active account with "This account is" plus its
        // status, and the flow must stay on the phone step.
        type("Phone number", "271234569")
        click("Continue")
        waitFor("This account is suspended.")
        assertTrue(showing("Phone number"))
    }

    @Test fun newEngineerCompletesBioDataThenOtp() {
        launch(token = null)
        click("Ghana +233")
        click("Nigeria", substring = true)
        type("Phone number", "8031234567")
        click("Continue")
        // An unknown number gets requires_bio_data, so the bio form comes before the OTP.
        waitFor("Submit")
        type("Full name", "Ngozi Okafor")
        type("Zone", "Accra North")
        type("Emergency contact phone", "+2348000000001")
        click("Submit")
        enterOtpFromMessage()
        waitFor("Events")
        val engineer = backend.engineers.first { it.phone == "+2348031234567" }
        assertEquals("Ngozi Okafor", engineer.full_name)
    }

    /**
     * Reads the online flag once: the database stub hands over the current snapshot inside
     * addValueEventListener, so the value is set before the listener is removed; null means no
     * such child.
     */
    private fun online(reference: DatabaseReference): Boolean? {
        var online: Boolean? = null
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { online = snapshot.child("online").getValue(Boolean::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        }
        reference.addValueEventListener(listener)
        reference.removeEventListener(listener)
        return online
    }

    @Test fun storedSessionOpensAppAndSignOutReturnsToPhoneStep() {
        val presence = FirebaseDatabase.getInstance("https://stub-rtdb.localhost").reference.child("presence/engineers/1")
        launch()
        waitFor("Sunday Service")
        waitIdle { online(presence) == true }
        click("Profile")
        click("Sign out")
        waitFor("Phone number")
        assertNull(runBlocking { session.authToken.first() })
        // Signing out closes the database connection, so the server writes the offline presence.
        assertEquals(false, online(presence))
    }
}
