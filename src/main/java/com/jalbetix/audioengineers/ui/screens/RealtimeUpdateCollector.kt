/*
 * Forwards each realtime update emitted by a collected flow to the view model's
 * handleRealtimeUpdate, in emission order.
 */
package com.jalbetix.audioengineers.ui.screens

import com.jalbetix.audioengineers.data.RealtimeUpdate
import kotlinx.coroutines.flow.FlowCollector

internal class RealtimeUpdateCollector(
    private val model: CommandCenterViewModel,
) : FlowCollector<RealtimeUpdate> {
    override suspend fun emit(value: RealtimeUpdate) {
        model.handleRealtimeUpdate(value)
    }
}
