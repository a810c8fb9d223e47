/*
 * Wraps a list of events that is empty when no items are given.
 */
package com.jalbetix.audioengineers.data

data class EventsResponse(
    val items: List<EventDto> = emptyList()
)
