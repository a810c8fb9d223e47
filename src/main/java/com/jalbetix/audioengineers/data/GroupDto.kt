/*
 * Holds a group's id and name; announcements_only can be null and defaults to 0.
 */
package com.jalbetix.audioengineers.data

data class GroupDto(
    val id: Long,
    val name: String,
    val announcements_only: Int? = 0
)
