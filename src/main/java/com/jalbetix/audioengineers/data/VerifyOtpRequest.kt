/*
 * Holds a phone and code, plus an optional push token and device fingerprint.
 */
package com.jalbetix.audioengineers.data

data class VerifyOtpRequest(
    val phone: String,
    val code: String,
    val fcm_token: String? = null,
    val device_fingerprint: String? = null,
)
