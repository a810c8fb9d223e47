/*
 * Scene file record; the snake_case names match the keys of the data it mirrors.
 */
package com.jalbetix.audioengineers.data

data class SceneFileDto(
    val id: Long,
    val title: String,
    val category: String,
    val file_path: String? = null,
    val version: String = "1.0",
    val description: String? = null,
    val download_url: String? = null,
    val is_recommended: Int? = 0,
)
