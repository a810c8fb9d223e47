/*
 * Room entity caching one chat message per id in cached_messages, grouped by conversationId, with
 * nullable attachment fields defaulting to null.
 */
package com.jalbetix.audioengineers.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt is text, so sorting on it compares strings, while updatedAt holds local creation time
 * in milliseconds.
 */
@Entity(tableName = "cached_messages")
data class CachedMessage(
    @PrimaryKey val id: Long,
    val conversationId: Long,
    val senderName: String,
    val body: String,
    val type: String,
    val isMine: Boolean,
    val deliveryState: String,
    val readByCount: Int,
    val attachmentSummary: String? = null,
    val attachmentPreviewUrl: String? = null,
    val attachmentDownloadUrl: String? = null,
    val attachmentMimeType: String? = null,
    val createdAt: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
