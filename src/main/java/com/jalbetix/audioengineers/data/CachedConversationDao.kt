/*
 * Reads cached conversations newest first and upserts them by id, so rows whose ids are absent
 * from the list passed to replaceAll stay stored.
 */
package com.jalbetix.audioengineers.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedConversationDao {
    @Query("SELECT * FROM cached_conversations ORDER BY updatedAt DESC")
    suspend fun all(): List<CachedConversation>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceAll(items: List<CachedConversation>)
}
