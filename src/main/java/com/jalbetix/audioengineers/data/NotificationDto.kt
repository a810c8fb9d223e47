/*
 * Holds one notification; id, type and title are required, and every other field defaults to null.
 */
package com.jalbetix.audioengineers.data

data class NotificationDto(
    val id: Long,
    val type: String,
    val title: String,
    val body: String? = null,
    val data: Map<String, Any>? = null,
    val read_at: String? = null,
    val created_at: String? = null
)
