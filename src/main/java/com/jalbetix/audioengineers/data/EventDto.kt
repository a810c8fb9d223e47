/*
 * Holds one event's title, type, date, location and status, plus optional assignment details.
 */
package com.jalbetix.audioengineers.data

/**
 * The checklist counts default to zero but can still be null, so readers must check for null.
 */
data class EventDto(
    val id: Long,
    val title: String,
    val event_type: String,
    val event_date: String,
    val start_time: String? = null,
    val location: String,
    val status: String,
    val assignment_role: String? = null,
    val confirmation_status: String? = null,
    val attendance_status: String? = null,
    val checklist_done_count: Int? = 0,
    val checklist_total_count: Int? = 0
)
