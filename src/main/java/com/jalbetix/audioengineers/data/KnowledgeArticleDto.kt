/*
 * Holds an article whose category defaults to "General" and whose attachments default to an empty
 * list.
 */
package com.jalbetix.audioengineers.data

data class KnowledgeArticleDto(
    val id: Long,
    val title: String,
    val category: String = "General",
    val body: String? = null,
    val attachments: List<KnowledgeAttachmentDto> = emptyList()
)
