/*
 * Holds checklist items plus done and total counts, each defaulting to zero.
 */
package com.jalbetix.audioengineers.data

data class EventChecklistDto(
    val items: List<EventChecklistItemDto> = emptyList(),
    val done_count: Int = 0,
    val total_count: Int = 0,
)
