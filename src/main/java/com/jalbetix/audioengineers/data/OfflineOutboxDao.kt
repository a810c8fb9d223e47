package com.jalbetix.audioengineers.data

interface OfflineOutboxDao {
    suspend fun pending(): List<OfflineOutboxItem>

    suspend fun enqueue(item: OfflineOutboxItem)

    /**
     * The default is read at each call, so omitting syncedAt stamps the current epoch
     * milliseconds.
     */
    suspend fun markSynced(id: Long, syncedAt: Long = System.currentTimeMillis())
}
