package com.jalbetix.audioengineers

/**
 * Holds notification-derived navigation intent.
 */
internal data class NotificationRoute(
    val screen: String? = null,
    val entityId: Long? = null
)
