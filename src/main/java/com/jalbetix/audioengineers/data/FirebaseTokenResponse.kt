/*
 * Carries a token with an optional uid and database URL; the expiry defaults to 3600 seconds.
 */
package com.jalbetix.audioengineers.data

data class FirebaseTokenResponse(
    val token: String,
    val uid: String? = null,
    val realtime_database_url: String? = null,
    val expires_in_seconds: Int = 3600
)
