/*
 * Describes one article attachment; every field is nullable and defaults to null.
 */
package com.jalbetix.audioengineers.data

data class KnowledgeAttachmentDto(
    val name: String? = null,
    val download_url: String? = null,
    val mime_type: String? = null,
    val size_bytes: Long? = null
)
