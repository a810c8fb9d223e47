/*
 * Keeps the signed-in session's auth token and phone number in a Preferences DataStore and exposes
 * each as a flow that re-emits on change. saveSession writes both keys in one transaction, so
 * readers see either both old values or both new ones. clear wipes every key in this store.
 */
package com.jalbetix.audioengineers.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.sessionDataStore by preferencesDataStore(name = "tscg_session")

class SessionStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("auth_token")
    private val phoneKey = stringPreferencesKey("phone")

    val authToken: Flow<String?> = context.sessionDataStore.data.map { it[tokenKey] }
    val phone: Flow<String?> = context.sessionDataStore.data.map { it[phoneKey] }

    // Suspends until the store emits its current snapshot and returns the token, or null when no
    // session is saved.
    suspend fun getAuthToken(): String? = authToken.first()

    suspend fun saveSession(token: String, phone: String) {
        context.sessionDataStore.edit {
            it[tokenKey] = token
            it[phoneKey] = phone
        }
    }

    suspend fun clear() {
        context.sessionDataStore.edit { it.clear() }
    }
}
