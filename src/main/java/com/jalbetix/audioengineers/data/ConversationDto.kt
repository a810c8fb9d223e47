/*
 * Carries one conversation; is_pinned, is_muted and unread_count are nullable Ints defaulting to
 * 0, and typing defaults to empty.
 */
package com.jalbetix.audioengineers.data

data class ConversationDto(
    val id: Long,
    val title: String? = null,
    val type: String = "group",
    val last_message_at: String? = null,
    val is_pinned: Int? = 0,
    val is_muted: Int? = 0,
    val latest_message: String? = null,
    val unread_count: Int? = 0,
    val typing: List<TypingDto> = emptyList(),
)
