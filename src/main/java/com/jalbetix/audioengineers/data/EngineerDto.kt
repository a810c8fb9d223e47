/*
 * Holds one engineer; id and phone are required, the rest may be null.
 */
package com.jalbetix.audioengineers.data

data class EngineerDto(
    val id: Long,
    val full_name: String? = null,
    val phone: String,
    val last_seen_at: String? = null,
    val role: String? = null,
)
