/*
 * Room row caching one conversation's list summary, keyed by id; updatedAt defaults to object
 * creation time and drives the DAO's newest-first ordering.
 */
package com.jalbetix.audioengineers.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_conversations")
data class CachedConversation(
    @PrimaryKey val id: Long,
    val title: String,
    val preview: String,
    val status: String,
    val unreadCount: Int = 0,
    val typingPreview: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
