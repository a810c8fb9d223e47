/*
 * Holds a country, its dial code and an example string, visible only within the module.
 */
package com.jalbetix.audioengineers.ui.screens

internal data class CountryDialCode(val country: String, val code: String, val example: String)
