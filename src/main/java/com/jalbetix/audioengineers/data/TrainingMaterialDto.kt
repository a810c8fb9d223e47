/*
 * One item from the training list; its type defaults to video, and every location field may be
 * absent.
 */
package com.jalbetix.audioengineers.data

data class TrainingMaterialDto(
    val id: Long,
    val title: String,
    val type: String = "video",
    val category: String? = null,
    val file_path: String? = null,
    val external_url: String? = null,
    val download_url: String? = null,
    val media_url: String? = null,
)
