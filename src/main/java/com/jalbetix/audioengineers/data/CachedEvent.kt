/*
 * Room entity caching one event per id in cached_events, with status defaults "pending" and
 * "not_marked" and zero checklist counts.
 */
package com.jalbetix.audioengineers.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * updatedAt defaults to the creation time in milliseconds, which orders rows in
 * CachedEventDao.all.
 */
@Entity(tableName = "cached_events")
data class CachedEvent(
    @PrimaryKey val id: Long,
    val title: String,
    val time: String,
    val role: String,
    val status: String,
    val confirmationStatus: String = "pending",
    val attendanceStatus: String = "not_marked",
    val checklistDoneCount: Int = 0,
    val checklistTotalCount: Int = 0,
    val updatedAt: Long = System.currentTimeMillis(),
)
