/*
 * Provides one Room database per process for cached events, conversations, messages, engineers and
 * outbox items, each reached through its DAO accessor after calling get.
 */
package com.jalbetix.audioengineers.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Raising the version without a migration makes Room drop and recreate every table, because the
 * builder enables destructive fallback, so cached rows and outbox items are lost.
 */
@Database(
    entities = [
        CachedEvent::class,
        CachedConversation::class,
        CachedMessage::class,
        OfflineOutboxItem::class,
        CachedEngineer::class
    ],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun events(): CachedEventDao
    abstract fun conversations(): CachedConversationDao
    abstract fun messages(): CachedMessageDao
    abstract fun outbox(): OfflineOutboxDao
    abstract fun engineers(): CachedEngineerDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            // The second null check under the lock stops two threads that both saw null from
            // building two databases, and the application context keeps an activity from being
            // retained.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "tscg_audio_engineers.db"
            )
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}
