/*
 * Room DAO that reads, upserts and clears cached messages for one conversation.
 */
package com.jalbetix.audioengineers.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedMessageDao {
    /**
     * Oldest first by the createdAt text, with a lower id first on ties.
     */
    @Query("SELECT * FROM cached_messages WHERE conversationId = :conversationId ORDER BY createdAt ASC, id ASC")
    suspend fun forConversation(conversationId: Long): List<CachedMessage>

    /**
     * Matching ids are replaced, and the conversation's other rows remain unless clearConversation
     * runs first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedMessage>)

    @Query("DELETE FROM cached_messages WHERE conversationId = :conversationId")
    suspend fun clearConversation(conversationId: Long)
}
