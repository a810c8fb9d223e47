/*
 * One live alert, whose status is "open" unless another is given.
 */
package com.jalbetix.audioengineers.data

data class LiveAlertDto(
    val id: Long,
    val alert_type: String,
    val lane: String? = null,
    val message: String? = null,
    val status: String = "open"
)
