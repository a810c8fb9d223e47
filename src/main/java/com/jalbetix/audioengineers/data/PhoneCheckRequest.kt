/*
 * Carries only the phone number whose authorization is being checked.
 */
package com.jalbetix.audioengineers.data

data class PhoneCheckRequest(
    val phone: String
)
