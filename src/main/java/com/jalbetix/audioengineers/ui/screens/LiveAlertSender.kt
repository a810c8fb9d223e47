/*
 * Sends one live alert through the view model's repository, then writes a confirmation into the
 * view model's state. The target event is the constructor's eventId, or else the first event in
 * the current state.
 */
package com.jalbetix.audioengineers.ui.screens

import com.jalbetix.audioengineers.data.LiveAlertRequest
import kotlinx.coroutines.flow.update

internal class LiveAlertSender(
    private val eventId: Long?,
    private val model: CommandCenterViewModel,
    private val alert: String,
    private val lane: String,
) {
    suspend fun send() {
        // Falls back to the first known event; nothing is sent when there is none.
        val targetEventId = eventId ?: model.state.value.events.firstOrNull()?.id ?: return
        model.repository.sendLiveAlert(
            targetEventId,
            LiveAlertRequest(alert, lane, "Sent from Android Live Service Mode"),
        )
        // Runs only after sendLiveAlert returns, so if that call throws, the status message stays
        // unchanged.
        model._state.update { it.copy(statusMessage = "$alert sent to live-service channel.") }
    }
}
