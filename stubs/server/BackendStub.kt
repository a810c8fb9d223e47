/*
 * Answers the app's REST routes on a loopback port, one request at a time under a lock on this
 * object. Its state is rebuilt from the seed on each construction and dropped after stop().
 * Sessions, codes, typing times and device tokens live only in its maps, and socket events go to
 * the ReverbStub passed in.
 */
package stubserver

// Stand-in for the app's backend API (REST under /api/), in memory, seeded from stubs/seed.json.

import com.google.gson.*
import com.sun.net.httpserver.*
import java.net.*
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

class Eng(var id: Long = 0, var full_name: String? = null, var phone: String = "", var role: String? = null, var status: String = "active", var token: String? = null, var seenAt: Long = 0)
class Item(val label: String, var done: Boolean)
class Asg(var engineer_id: Long = 0, var role: String? = null, var confirmation_status: String = "pending", var attendance_status: String = "not_marked", var latitude: Double? = null, var longitude: Double? = null)
class Alert(var id: Long = 0, var alert_type: String = "", var lane: String? = null, var message: String? = null, var status: String = "open")
class Ev(var id: Long = 0, var title: String = "", var event_type: String = "", var event_date: String = "", var start_time: String? = null, var location: String = "", var status: String = "scheduled",
         var checklist: MutableList<Item> = mutableListOf(), var assignments: MutableList<Asg> = mutableListOf(), var alerts: MutableList<Alert> = mutableListOf())
class Conv(var id: Long = 0, var title: String? = null, var type: String = "group", var participants: List<Long> = listOf(), var pinned: List<Long> = listOf(), var muted: List<Long> = listOf())
class Msg(var id: Long = 0, var conversation_id: Long = 0, var sender_id: Long = 0, var body: String? = null, var type: String = "text", var file_id: Long? = null, var read_by: MutableSet<Long> = mutableSetOf(), var created_at: String = "")
class StoredFile(var id: Long = 0, var name: String = "", var mime: String = "text/plain", var text: String = "", var bytes: ByteArray? = null)
// Gson fills these from seed.json; every key must be present there.
class Seed(val engineers: MutableList<Eng>, val events: List<Ev>, val conversations: List<Conv>, val messages: MutableList<Msg>, val files: MutableList<StoredFile>,
           val notifications: MutableList<JsonObject>, val groups: List<JsonObject>, val modules: Map<String, List<JsonObject>>)

class HttpErr(val code: Int, message: String) : Exception(message)
fun fail(code: Int, message: String): Nothing = throw HttpErr(code, message)

class BackendStub(port: Int, seedJson: String, private val socket: ReverbStub) {
    private val gson = Gson()
    internal val db = gson.fromJson(seedJson, Seed::class.java)
    private val rnd = SecureRandom()
    private val sessions = db.engineers.filter { it.token != null }.associate { it.token!! to it.id }.toMutableMap()
    private val otps = mutableMapOf<String, String>()
    private val typing = mutableMapOf<Pair<Long, Long>, Long>()
    private val devices = mutableMapOf<String, Long>()
    private val perms = listOf("events", "chat", "live-service")
    private var nextId = 1000L
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/api/") { synchronized(this@BackendStub) { handle(it) } }
        start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            val text = ex.requestBody.readBytes().decodeToString().trim()
            val body = if (text.startsWith("{")) JsonParser.parseString(text).asJsonObject else JsonObject().apply {
                text.split('&').map { it.split('=', limit = 2).map { p -> URLDecoder.decode(p, "UTF-8") } }.filter { it.size == 2 }.forEach { addProperty(it[0], it[1]) }
            }
            route(ex, ex.requestMethod + " " + ex.requestURI.path.removePrefix("/api/").trimEnd('/'), body)
        } catch (e: HttpErr) {
            e.code to mapOf("message" to e.message)
        } catch (e: Exception) {
            400 to mapOf("message" to e.toString())
        }
        val file = out as? StoredFile
        val bytes = file?.let { it.bytes ?: it.text.toByteArray() } ?: gson.toJson(out).toByteArray()
        ex.responseHeaders.add("Content-Type", file?.mime ?: "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.string(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString
    private fun ms() = System.currentTimeMillis()
    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun eng(id: Long) = db.engineers.find { it.id == id }
    private fun active(e: Eng?) = (e ?: fail(404, "Phone not registered.")).also { if (it.status != "active") fail(403, "This account is ${it.status}.") }
    private fun engDto(e: Eng) = mapOf("id" to e.id, "full_name" to e.full_name, "phone" to e.phone, "role" to e.role,
        "last_seen_at" to e.seenAt.takeIf { ms() - it < 900_000 }?.let { Instant.ofEpochMilli(it).toString() })

    private fun route(ex: HttpExchange, request: String, json: JsonObject): Pair<Int, Any?> {
        val phone = json.string("phone")?.filter { it.isDigit() || it == '+' }
        val known = db.engineers.find { it.phone == phone }
        val me by lazy {
            ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }?.let(::eng)
                ?.takeIf { it.status == "active" }?.also { it.seenAt = ms() } ?: fail(401, "Unauthenticated.")
        }
        if (!request.startsWith("POST mobile/auth/")) me
        val id = Regex("/(\\d+)").find(request)?.groupValues?.get(1)?.toLong() ?: 0
        fun asg(e: Ev) = e.assignments.find { it.engineer_id == me.id }
        fun ev() = db.events.find { it.id == id && asg(it) != null } ?: fail(404, "Event not found.")
        fun conv(cid: Long) = db.conversations.find { it.id == cid && me.id in it.participants } ?: fail(404, "Conversation not found.")
        fun evDto(e: Ev) = asg(e)!!.let { a ->
            mapOf("id" to e.id, "title" to e.title, "event_type" to e.event_type, "event_date" to e.event_date, "start_time" to e.start_time,
                "location" to e.location, "status" to e.status, "assignment_role" to a.role, "confirmation_status" to a.confirmation_status,
                "attendance_status" to a.attendance_status, "checklist_done_count" to e.checklist.count { it.done }, "checklist_total_count" to e.checklist.size)
        }
        fun checklist(e: Ev) = mapOf("checklist" to mapOf("items" to e.checklist, "done_count" to e.checklist.count { it.done }, "total_count" to e.checklist.size))
        fun updated(e: Ev) = 200 to evDto(e).also { socket.publish("private-engineer.${me.id}", "event.assignment.updated", mapOf("event_id" to e.id, "screen" to "event")) }
        fun chat(c: Conv, event: String) = 200 to mapOf("ok" to true).also {
            socket.publish("private-conversation.${c.id}", event, mapOf("conversation_id" to c.id, "engineer_name" to me.full_name))
        }
        return when (request.replace(Regex("/\\d+"), "/{}")) {
            "POST mobile/auth/check-phone" -> 200 to when {
                known == null -> mapOf("authorized" to false, "requires_bio_data" to true, "message" to "Unknown number: please add your bio data.")
                known.status != "active" -> mapOf("authorized" to false, "message" to "This account is ${known.status}.")
                else -> mapOf("authorized" to true)
            }
            "POST mobile/auth/bio-data" -> {
                val name = json.string("full_name")?.takeIf { it.isNotBlank() && (phone?.length ?: 0) > 5 } ?: fail(422, "Phone and full name are required.")
                val e = known?.let(::active) ?: Eng(++nextId, phone = phone!!, role = "Engineer").also { db.engineers += it }
                e.full_name = name
                (if (known == null) 201 else 200) to mapOf("message" to "Bio data saved.", "engineer" to engDto(e))
            }
            "POST mobile/auth/request-otp" -> active(known).let { e ->
                val code = "%06d".format(rnd.nextInt(1_000_000)).also { otps[e.phone] = it }
                200 to mapOf("message" to "Code sent to ${e.phone}.", "debug_otp" to code)
            }
            "POST mobile/auth/verify-otp" -> active(known).let { e ->
                if (json.string("code") == null || otps[e.phone] != json.string("code")) fail(422, "Wrong or expired code.")
                otps.remove(e.phone)
                val token = hex(24).also { sessions[it] = e.id }
                e.seenAt = ms()
                json.string("fcm_token")?.let { devices[it] = e.id }
                200 to mapOf("token" to token, "permissions" to perms, "device_registered" to (json.string("fcm_token") != null),
                    "device_name" to json.string("device_fingerprint")?.split(':')?.take(2)?.joinToString(" "))
            }
            "GET mobile/auth/me" -> 200 to mapOf("engineer" to engDto(me), "permissions" to perms)
            "GET mobile/auth/firebase-token" -> 200 to mapOf("token" to hex(32), "uid" to "engineer-${me.id}",
                "realtime_database_url" to "https://stub-rtdb.localhost", "expires_in_seconds" to 3600)
            "POST mobile/device-token" -> {
                devices[json.string("token")?.takeIf { it.isNotBlank() } ?: fail(422, "Token is required.")] = me.id
                200 to mapOf("registered" to true)
            }
            "GET mobile/events" -> 200 to mapOf("items" to db.events.filter { asg(it) != null }.map(::evDto))
            "POST mobile/events/{}/confirm" -> ev().let { asg(it)!!.confirmation_status = "confirmed"; updated(it) }
            "POST mobile/events/{}/check-in" -> ev().let { e ->
                val a = asg(e)!!
                a.latitude = json["latitude"]?.asDouble ?: fail(422, "latitude is required.")
                a.longitude = json["longitude"]?.asDouble ?: fail(422, "longitude is required.")
                a.attendance_status = "checked_in"
                updated(e)
            }
            "GET mobile/events/{}/checklist" -> 200 to checklist(ev())
            "POST mobile/events/{}/checklist/items" -> ev().let { e ->
                (e.checklist.find { it.label == json.string("label") } ?: fail(422, "No such checklist item.")).done = json["done"]?.asBoolean ?: true
                200 to checklist(e)
            }
            "GET mobile/events/{}/live-service" -> ev().let { 200 to mapOf("event" to evDto(it), "alerts" to it.alerts) }
            "POST mobile/events/{}/live-service/alerts" -> ev().let { e ->
                val a = Alert(++nextId, json.string("alert_type") ?: fail(422, "Alert type is required."), json.string("lane"), json.string("message"))
                e.alerts += a
                socket.publish("private-event.${e.id}.live-service", "live-service.alert", mapOf("event_id" to e.id, "alert_id" to a.id,
                    "alert_type" to a.alert_type, "lane" to a.lane, "message" to a.message, "engineer_name" to me.full_name))
                201 to mapOf("alert" to a)
            }
            "GET mobile/engineers" -> 200 to mapOf("items" to db.engineers.map(::engDto))
            "GET mobile/chats" -> 200 to mapOf("conversations" to db.conversations.filter { me.id in it.participants }.map { convDto(it, me) }, "default_groups" to db.groups)
            "GET mobile/conversations/{}/messages" -> conv(id).let { c -> 200 to mapOf("conversation" to convDto(c, me), "messages" to msgs(c).map { msgDto(it, me) }) }
            "POST mobile/messages" -> send(conv(json["conversation_id"]?.asLong ?: 0), me, json)
            "POST mobile/conversations/{}/typing" -> conv(id).let { typing[it.id to me.id] = ms(); chat(it, "typing.updated") }
            "POST mobile/conversations/{}/read" -> conv(id).let { c ->
                msgs(c).filter { it.sender_id != me.id }.forEach { it.read_by += me.id }
                chat(c, "conversation.read")
            }
            "GET mobile/training", "GET mobile/knowledge-base", "GET mobile/scene-files" -> 200 to mapOf("items" to db.modules[request.substringAfter('/')])
            "GET mobile/notifications" -> 200 to mapOf("items" to db.notifications.filter { it["engineer_id"]?.asLong == me.id }.sortedByDescending { it["id"].asLong })
            "GET files/{}", "GET mobile/attachments/{}" -> 200 to (db.files.find { it.id == id } ?: fail(404, "File not found."))
            "POST broadcasting/auth" -> {
                val ch = json.string("channel_name")
                if (ch != "private-engineer.${me.id}" && db.conversations.none { me.id in it.participants && ch == "private-conversation.${it.id}" } &&
                    db.events.none { asg(it) != null && ch == "private-event.${it.id}.live-service" }) fail(403, "You may not join $ch.")
                200 to mapOf("auth" to "${StubServers.KEY}:${sign(json.string("socket_id") + ":" + ch)}")
            }
            else -> fail(404, "No route for $request.")
        }
    }

    private fun msgs(c: Conv) = db.messages.filter { it.conversation_id == c.id }.sortedBy { it.id }
    private fun kind(mime: String) = listOf("image", "audio").find { mime.startsWith("$it/") } ?: "file"

    private fun convDto(c: Conv, me: Eng) = msgs(c).let { ms ->
        mapOf("id" to c.id, "title" to c.title, "type" to c.type, "last_message_at" to ms.lastOrNull()?.created_at,
            "is_pinned" to (if (me.id in c.pinned) 1 else 0), "is_muted" to (if (me.id in c.muted) 1 else 0),
            "latest_message" to ms.lastOrNull()?.let { it.body ?: "${it.type.replaceFirstChar(Char::uppercase)} attachment" },
            "unread_count" to ms.count { it.sender_id != me.id && me.id !in it.read_by },
            "typing" to typing.filter { (k, at) -> k.first == c.id && k.second != me.id && ms() - at < 10_000 }.keys
                .mapNotNull { eng(it.second) }.map { mapOf("full_name" to it.full_name, "phone" to it.phone) })
    }

    private fun msgDto(m: Msg, me: Eng): Map<String, Any?> {
        val readers = m.read_by.count { it != m.sender_id }
        val file = db.files.find { it.id == m.file_id }?.let { f ->
            val url = "/api/mobile/attachments/${f.id}"
            mapOf("id" to f.id, "type" to kind(f.mime), "mime_type" to f.mime, "size_bytes" to (f.bytes ?: f.text.toByteArray()).size,
                "preview_url" to url.takeIf { kind(f.mime) == "image" }, "download_url" to url)
        }
        return mapOf("id" to m.id, "conversation_id" to m.conversation_id, "sender_name" to eng(m.sender_id)?.full_name, "body" to m.body,
            "type" to m.type, "is_mine" to (m.sender_id == me.id), "delivery_state" to if (readers > 0) "read" else "delivered",
            "read_by_count" to readers, "attachments" to listOfNotNull(file), "created_at" to m.created_at)
    }

    private fun send(c: Conv, me: Eng, json: JsonObject): Pair<Int, Any?> {
        val bytes = json.string("attachment_base64")?.let { Base64.getMimeDecoder().decode(it) }
        val body = json.string("body")?.takeIf { it.isNotBlank() }
        if (bytes == null && body == null) fail(422, "Write a message or attach a file.")
        val f = bytes?.let { StoredFile(++nextId, json.string("attachment_name") ?: "attachment", json.string("attachment_mime") ?: "application/octet-stream", bytes = it) }
        f?.let { db.files += it }
        val m = Msg(++nextId, c.id, me.id, body, f?.let { kind(it.mime) } ?: json.string("type") ?: "text", f?.id, created_at = Instant.now().toString())
        db.messages += m
        socket.publish("private-conversation.${c.id}", "message.sent", mapOf("conversation_id" to c.id, "message_id" to m.id, "sender_name" to me.full_name, "body" to body))
        val title = "New message from ${me.full_name ?: me.phone}"
        c.participants.filter { it != me.id }.forEach { p ->
            val n = gson.toJsonTree(mapOf("id" to ++nextId, "engineer_id" to p, "type" to "chat_message", "title" to title, "body" to (body ?: "Sent an attachment"),
                "data" to mapOf("screen" to "chat", "entity_id" to c.id), "created_at" to m.created_at)).asJsonObject
            db.notifications += n
            socket.publish("private-engineer.$p", "notification.created",
                mapOf("notification_id" to n["id"].asLong, "title" to title, "screen" to "chat", "entity_id" to c.id, "conversation_id" to c.id))
        }
        return 201 to mapOf("message" to msgDto(m, me))
    }
}
