/*
 * Lists cached engineers alphabetically by name and upserts them by id, so engineers missing from
 * a new list stay cached.
 */
package com.jalbetix.audioengineers.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedEngineerDao {
    @Query("SELECT * FROM cached_engineers ORDER BY name ASC")
    suspend fun all(): List<CachedEngineer>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceAll(items: List<CachedEngineer>)
}
