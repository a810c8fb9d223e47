/*
 * Room row for one queued outbox entry; id 0 lets Room generate the key, and syncedAt stays null
 * until the row is marked synced.
 */
package com.jalbetix.audioengineers.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offline_outbox")
data class OfflineOutboxItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val payloadJson: String,
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long? = null
)
