/*
 * Bundles an optional conversation with its messages, which default to an empty list.
 */
package com.jalbetix.audioengineers.data

data class MessagesResponse(
    val conversation: ConversationDto? = null,
    val messages: List<MessageDto> = emptyList()
)
