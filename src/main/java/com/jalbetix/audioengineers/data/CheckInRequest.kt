/*
 * Data holder for a required latitude and longitude pair.
 */
package com.jalbetix.audioengineers.data

data class CheckInRequest(
    val latitude: Double,
    val longitude: Double,
)
