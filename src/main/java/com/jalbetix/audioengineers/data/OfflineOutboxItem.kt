package com.jalbetix.audioengineers.data

/**
 * createdAt is captured in epoch milliseconds at construction, and syncedAt stays null until set.
 */
data class OfflineOutboxItem(
    val id: Long = 0,
    val type: String,
    val payloadJson: String,
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long? = null
)
