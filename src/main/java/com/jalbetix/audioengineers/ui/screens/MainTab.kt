/*
 * Pairs a tab label with an icon resource id, visible only within the module.
 */
package com.jalbetix.audioengineers.ui.screens

internal data class MainTab(val label: String, val iconRes: Int)
