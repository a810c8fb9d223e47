/*
 * Carries a phone number and full name plus optional profile fields under snake_case property
 * names; an avatar travels as a base64 string with its MIME type.
 */
package com.jalbetix.audioengineers.data

data class BioDataRequest(
    val phone: String,
    val full_name: String,
    val date_of_birth: String? = null,
    val gender: String? = null,
    val zone: String? = null,
    val circuit: String? = null,
    val unit: String? = null,
    val town_location: String? = null,
    val emergency_contact_name: String? = null,
    val emergency_contact_phone: String? = null,
    val avatar_base64: String? = null,
    val avatar_mime: String? = null
)
