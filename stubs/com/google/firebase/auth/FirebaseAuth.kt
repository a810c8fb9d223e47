// Stand-in for the Firebase Auth SDK: custom-token sign-in kept in memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        if (token.isBlank()) return Tasks.forException(IllegalArgumentException("The custom token is blank"))
        // Unlike Firebase, no server checks the token; its hash becomes the uid.
        currentUser = FirebaseUser("custom-" + token.hashCode().toUInt())
        return Tasks.forResult(AuthResult(currentUser))
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance
    }
}
