/*
 * Phone check result; message is optional and requires_bio_data defaults to false.
 */
package com.jalbetix.audioengineers.data

data class PhoneCheckResponse(
    val authorized: Boolean,
    val message: String? = null,
    val requires_bio_data: Boolean = false
)
