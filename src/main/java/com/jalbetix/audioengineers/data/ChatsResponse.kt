/*
 * Chats payload of conversations and default groups, both defaulting to empty lists.
 */
package com.jalbetix.audioengineers.data

data class ChatsResponse(
    val conversations: List<ConversationDto> = emptyList(),
    val default_groups: List<GroupDto> = emptyList(),
)
