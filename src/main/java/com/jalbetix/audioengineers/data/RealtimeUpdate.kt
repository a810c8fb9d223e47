/*
 * Carries one realtime notification, naming the screen and entity it concerns.
 */
package com.jalbetix.audioengineers.data

data class RealtimeUpdate(
    val eventName: String,
    val screen: String,
    val entityId: Long?,
    val summary: String,
)
