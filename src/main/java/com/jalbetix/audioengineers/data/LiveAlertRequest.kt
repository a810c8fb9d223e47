/*
 * Request body for a live alert; only the alert type is required.
 */
package com.jalbetix.audioengineers.data

data class LiveAlertRequest(
    val alert_type: String,
    val lane: String? = null,
    val message: String? = null
)
