/*
 * Room access to the offline outbox: enqueue adds a row, pending returns unsynced rows oldest
 * first with id breaking createdAt ties, and markSynced stamps syncedAt so that row leaves
 * pending.
 */
package com.jalbetix.audioengineers.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface OfflineOutboxDao {
    @Query("SELECT * FROM offline_outbox WHERE syncedAt IS NULL ORDER BY createdAt ASC, id ASC")
    suspend fun pending(): List<OfflineOutboxItem>

    @Insert
    suspend fun enqueue(item: OfflineOutboxItem)

    @Query("UPDATE offline_outbox SET syncedAt = :syncedAt WHERE id = :id")
    suspend fun markSynced(id: Long, syncedAt: Long = System.currentTimeMillis())
}
