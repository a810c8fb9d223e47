/*
 * One attachment of a message; only id and type are required, while size and both URLs may be
 * null.
 */
package com.jalbetix.audioengineers.data

data class MessageAttachmentDto(
    val id: Long,
    val type: String,
    val mime_type: String? = null,
    val size_bytes: Long? = null,
    val preview_url: String? = null,
    val download_url: String? = null
)
