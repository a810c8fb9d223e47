/*
 * Request body carrying one checklist item's label and whether it is done.
 */
package com.jalbetix.audioengineers.data

data class ChecklistItemRequest(
    val label: String,
    val done: Boolean,
)
