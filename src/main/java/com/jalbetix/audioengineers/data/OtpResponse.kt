/*
 * OTP reply holding a message and an optional debug_otp that defaults to null.
 */
package com.jalbetix.audioengineers.data

data class OtpResponse(
    val message: String,
    val debug_otp: String? = null
)
