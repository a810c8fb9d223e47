/*
 * Holds an optional full name and phone; either may be null.
 */
package com.jalbetix.audioengineers.data

data class TypingDto(
    val full_name: String? = null,
    val phone: String? = null,
)
