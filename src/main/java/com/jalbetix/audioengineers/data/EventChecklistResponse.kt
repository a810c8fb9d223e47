/*
 * Wraps an optional checklist, which is null when none is given.
 */
package com.jalbetix.audioengineers.data

data class EventChecklistResponse(
    val checklist: EventChecklistDto? = null,
)
