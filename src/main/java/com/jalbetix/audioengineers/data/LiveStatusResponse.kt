/*
 * Pairs an optional event with its alerts, which default to an empty list.
 */
package com.jalbetix.audioengineers.data

data class LiveStatusResponse(
    val event: EventDto? = null,
    val alerts: List<LiveAlertDto> = emptyList()
)
