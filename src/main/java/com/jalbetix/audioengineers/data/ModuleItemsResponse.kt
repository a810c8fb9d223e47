/*
 * Wraps a list of items of any type, defaulting to an empty list.
 */
package com.jalbetix.audioengineers.data

data class ModuleItemsResponse<T>(
    val items: List<T> = emptyList()
)
