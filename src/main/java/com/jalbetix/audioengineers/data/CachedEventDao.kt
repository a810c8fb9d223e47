/*
 * Room DAO that reads and upserts cached_events rows.
 */
package com.jalbetix.audioengineers.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedEventDao {
    /**
     * Newest updatedAt first, with a higher id first on ties.
     */
    @Query("SELECT * FROM cached_events ORDER BY updatedAt DESC, id DESC")
    suspend fun all(): List<CachedEvent>

    /**
     * Rows whose id matches are overwritten, and rows whose id is not in items stay in the table.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceAll(items: List<CachedEvent>)
}
