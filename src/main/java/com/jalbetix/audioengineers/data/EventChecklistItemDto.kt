/*
 * One checklist entry: a required label and a done flag defaulting to false.
 */
package com.jalbetix.audioengineers.data

data class EventChecklistItemDto(
    val label: String,
    val done: Boolean = false,
)
