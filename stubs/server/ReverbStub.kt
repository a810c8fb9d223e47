/*
 * Unlike Reverb, this stub checks the signature only on channels prefixed private-, so presence-
 * channels subscribe without auth. Client- events that a connection sends are dropped here instead
 * of being passed on to the channel.
 */
package stubserver

// Stand-in for the Reverb socket server: Pusher protocol 7 at /app/{key}, private channels signed with the shared secret.

import com.google.gson.*
import java.net.*
import java.util.concurrent.*
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

fun sign(text: String): String = Mac.getInstance("HmacSHA256").run {
    init(SecretKeySpec(StubServers.SECRET.toByteArray(), "HmacSHA256"))
    doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

class ReverbStub(port: Int) : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
    private val gson = Gson()
    private val started = CountDownLatch(1)
    @Volatile private var failure: Exception? = null
    private val channels = ConcurrentHashMap<WebSocket, MutableSet<String>>()

    init { isReuseAddr = true }

    fun begin() {
        start()
        started.await(10, TimeUnit.SECONDS)
        failure?.let { throw it }
    }

    /**
     * Reverb's event API can take a socket_id to leave out the sender, but this publish has no
     * such option and reaches every subscriber.
     */
    fun publish(channel: String, event: String, data: Any) =
        channels.forEach { (conn, subs) -> if (channel in subs) send(conn, event, data, channel) }

    private fun send(conn: WebSocket, event: String, data: Any, channel: String? = null) {
        if (conn.isOpen) conn.send(gson.toJson(mapOf("event" to event, "channel" to channel, "data" to gson.toJson(data))))
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (handshake.resourceDescriptor.substringBefore('?') != "/app/${StubServers.KEY}") return conn.close(4001, "Unknown app key")
        val id = "${Random.nextInt(1, 1_000_000_000)}.${Random.nextInt(1, 1_000_000_000)}"
        conn.setAttachment(id)
        channels[conn] = ConcurrentHashMap.newKeySet()
        send(conn, "pusher:connection_established", mapOf("socket_id" to id, "activity_timeout" to 120))
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = runCatching { JsonParser.parseString(message).asJsonObject }.getOrNull() ?: return
        val data = runCatching {
            val raw = msg["data"]
            (if (raw.isJsonPrimitive) JsonParser.parseString(raw.asString) else raw).asJsonObject
        }.getOrDefault(JsonObject())
        val channel = data["channel"]?.asString ?: ""
        when (msg["event"]?.asString) {
            "pusher:ping" -> send(conn, "pusher:pong", emptyMap<String, Any>())
            "pusher:subscribe" ->
                if (channel.isNotEmpty() && (!channel.startsWith("private-") ||
                        data["auth"]?.asString == "${StubServers.KEY}:${sign("${conn.getAttachment<String>()}:$channel")}")) {
                    channels[conn]?.add(channel)
                    send(conn, "pusher_internal:subscription_succeeded", emptyMap<String, Any>(), channel)
                } else send(conn, "pusher:error", mapOf("message" to "Invalid signature for $channel", "code" to 4009))
            "pusher:unsubscribe" -> channels[conn]?.remove(channel)
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        channels.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) {
            failure = ex
            started.countDown()
        }
    }
}
