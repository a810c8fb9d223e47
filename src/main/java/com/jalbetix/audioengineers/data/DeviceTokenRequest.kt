/*
 * Holds a device token; platform defaults to android, and device_name may be null.
 */
package com.jalbetix.audioengineers.data

data class DeviceTokenRequest(
    val token: String,
    val platform: String = "android",
    val device_name: String? = null,
)
