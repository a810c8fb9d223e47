/*
 * Body of verifyOtp: the session token plus permissions and device registration details.
 */
package com.jalbetix.audioengineers.data

data class TokenResponse(
    val token: String,
    val permissions: List<String> = emptyList(),
    val device_registered: Boolean = false,
    val device_name: String? = null,
)
