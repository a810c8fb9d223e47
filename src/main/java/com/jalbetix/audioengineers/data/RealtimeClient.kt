/*
 * Keeps one Pusher connection subscribed to the private channels for an engineer, a set of
 * conversations and a set of events, and turns its connection, subscription and channel callbacks
 * into RealtimeUpdate values on the updates flow. connect works out the wanted channel names and
 * returns early if a client already holds exactly that set; otherwise it calls disconnect and
 * builds a new client that sends the bearer token with each channel authorization. Every callback
 * goes through emit, which hands the update to a single-threaded scope. pusher and
 * subscribedChannels are shared state that disconnect clears together.
 */
package com.jalbetix.audioengineers.data

import com.jalbetix.audioengineers.BuildConfig
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class RealtimeClient {
    // One update at a time, so collectors get them in the order they were emitted.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * With 24 spare slots and DROP_OLDEST, emit never waits on a slow collector; once the buffer
     * is full, the oldest pending update is lost instead. There is no replay, so a collector only
     * sees updates emitted after it starts collecting.
     */
    private val _updates = MutableSharedFlow<RealtimeUpdate>(extraBufferCapacity = 24, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val updates: SharedFlow<RealtimeUpdate> = _updates

    private var pusher: Pusher? = null
    /**
     * Names the current client was built with; the next connect compares against this to decide
     * whether to rebuild.
     */
    private var subscribedChannels = emptySet<String>()

    fun connect(token: String, engineerId: Long?, conversationIds: List<Long>, eventIds: List<Long>) {
        // For example, engineerId 5, conversations [1, 2] and no events give private-engineer.5,
        // private-conversation.1 and private-conversation.2; repeated ids collapse in the set.
        val desired = buildSet {
            engineerId?.let { add("private-engineer.$it") }
            conversationIds.forEach { add("private-conversation.$it") }
            eventIds.forEach { add("private-event.$it.live-service") }
        }
        // Set equality ignores order, so the same ids in another order keep the client. The token
        // is not part of the comparison.
        if (pusher != null && subscribedChannels == desired) return
        // Must come before the assignment below, because disconnect resets subscribedChannels to
        // empty.
        disconnect()
        subscribedChannels = desired

        val authorizer = HttpAuthorizer(BuildConfig.REVERB_AUTH_URL).apply {
            setHeaders(mapOf("Authorization" to "Bearer $token", "Accept" to "application/json"))
        }
        val options = PusherOptions()
            .setHost(BuildConfig.REVERB_HOST)
            .setWsPort(BuildConfig.REVERB_PORT)
            .setWssPort(BuildConfig.REVERB_PORT)
            .setUseTLS(BuildConfig.REVERB_USE_TLS)
            .setAuthorizer(authorizer)

        val client = Pusher(BuildConfig.REVERB_APP_KEY, options)
        client.connect(object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange) {
                // The state name is lowercased, so CONNECTED becomes "connection.connected".
                emit(RealtimeUpdate("connection.${change.currentState.name.lowercase()}", screen = "notification", entityId = null, summary = "Realtime ${change.currentState.name.lowercase()}"))
            }
            override fun onError(message: String?, code: String?, e: Exception?) {
                // Summary prefers the server message, then the exception message, then the fixed
                // text.
                emit(RealtimeUpdate("connection.error", screen = "notification", entityId = null, summary = message ?: e?.message ?: "Realtime connection failed"))
            }
        })

        engineerId?.let {
            // Only the event names listed here are bound, so other events on the channel never
            // reach the listener.
            client.subscribePrivate("private-engineer.$it", listener("notification", null), "notification.created", "event.assignment.updated")
        }
        conversationIds.forEach { id ->
            client.subscribePrivate("private-conversation.$id", listener("chat", id), "message.sent", "typing.updated", "conversation.read")
        }
        eventIds.forEach { id ->
            client.subscribePrivate("private-event.$id.live-service", listener("live-service", id), "live-service.alert")
        }
        // Set last, so the early return in connect only applies once every subscription has been
        // registered.
        pusher = client
    }

    fun disconnect() {
        pusher?.disconnect()
        pusher = null
        subscribedChannels = emptySet()
    }

    private fun listener(screen: String, fallbackEntityId: Long?): PrivateChannelEventListener = object : PrivateChannelEventListener {
        override fun onEvent(event: PusherEvent) {
            val raw = event.data ?: "{}"
            val payload = JSONObject(raw)
            // First positive id found in the payload, otherwise the channel's own id
            val entityId = payload.optLong("conversation_id").takeIf { it > 0 }
                ?: payload.optLong("event_id").takeIf { it > 0 }
                ?: payload.optLong("alert_id").takeIf { it > 0 }
                ?: payload.optLong("notification_id").takeIf { it > 0 }
                ?: fallbackEntityId
            emit(RealtimeUpdate(
                eventName = event.eventName,
                screen = payload.optString("screen", screen),
                entityId = entityId,
                summary = when (event.eventName) {
                    "message.sent" -> "New message received"
                    "typing.updated" -> "${payload.optString("engineer_name", "Engineer")} is typing..."
                    "conversation.read" -> "${payload.optString("engineer_name", "Engineer")} read the chat"
                    "live-service.alert" -> "Live alert: ${payload.optString("alert_type", "attention needed")}"
                    "notification.created" -> payload.optString("title", "New notification")
                    "event.assignment.updated" -> "Event assignment updated"
                    else -> event.eventName
                },
            ))
        }

        override fun onSubscriptionSucceeded(channelName: String) {
            // Subscription outcomes carry the channel's own id, since there is no payload to read.
            emit(RealtimeUpdate("subscription.succeeded", screen = screen, entityId = fallbackEntityId, summary = "Listening to $channelName"))
        }

        override fun onAuthenticationFailure(message: String?, e: Exception?) {
            emit(RealtimeUpdate("subscription.failed", screen = screen, entityId = fallbackEntityId, summary = message ?: e?.message ?: "Realtime authorization failed"))
        }
    }

    private fun emit(update: RealtimeUpdate) {
        // Launching lets the Pusher callback return at once, and the single-threaded scope handles
        // the updates one by one.
        scope.launch { _updates.emit(update) }
    }
}
