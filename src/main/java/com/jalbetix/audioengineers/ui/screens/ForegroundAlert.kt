/*
 * Carries an alert's title, body, target screen and optional entity id.
 */
package com.jalbetix.audioengineers.ui.screens

data class ForegroundAlert(val title: String, val body: String, val screen: String, val entityId: Long?)
