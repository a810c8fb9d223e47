/*
 * One chat message, linked by conversation_id; unless given, it is a text message that is not
 * mine, marked sent, read by nobody and without attachments.
 */
package com.jalbetix.audioengineers.data

data class MessageDto(
    val id: Long,
    val conversation_id: Long,
    val sender_name: String? = null,
    val body: String? = null,
    val type: String = "text",
    val is_mine: Boolean = false,
    val delivery_state: String = "sent",
    val read_by_count: Int = 0,
    val attachments: List<MessageAttachmentDto> = emptyList(),
    val created_at: String? = null
)
