/*
 * Message payload for one conversation, optionally carrying a base64-encoded attachment with its
 * name and MIME type.
 */
package com.jalbetix.audioengineers.data

data class SendMessageRequest(
    val conversation_id: Long,
    val body: String? = null,
    val type: String = "text",
    val attachment_base64: String? = null,
    val attachment_name: String? = null,
    val attachment_mime: String? = null,
)
