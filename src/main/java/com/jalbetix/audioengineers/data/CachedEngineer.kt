/*
 * Room row caching one engineer's name, phone, role and status, keyed by id, with updatedAt
 * defaulting to object creation time.
 */
package com.jalbetix.audioengineers.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_engineers")
data class CachedEngineer(
    @PrimaryKey val id: Long,
    val name: String,
    val phone: String,
    val role: String,
    val status: String,
    val updatedAt: Long = System.currentTimeMillis()
)
