/*
 * Wraps a list of engineers, which is empty when none is given.
 */
package com.jalbetix.audioengineers.data

data class EngineersResponse(
    val items: List<EngineerDto> = emptyList(),
)
