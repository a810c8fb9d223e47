/*
 * Carries only the phone number used to request an OTP.
 */
package com.jalbetix.audioengineers.data

data class OtpRequest(
    val phone: String
)
