/*
 * Holds the optional engineer and a permissions list that defaults to empty.
 */
package com.jalbetix.audioengineers.data

data class MeResponse(
    val engineer: EngineerDto? = null,
    val permissions: List<String> = emptyList()
)
