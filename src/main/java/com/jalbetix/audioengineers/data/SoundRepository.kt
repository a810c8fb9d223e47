/*
 * Acts as the app's gateway to the backend API, the local database and the two realtime clients,
 * and holds the bearer token that authenticated calls rely on. Most methods first call
 * ensureAuthToken, so a token that verifyOtp saved is reloaded from SessionStore after a restart,
 * and then call the API inside runCatching. The conversation, message, engineer and event
 * refreshes map server data into cached rows, replace the cache on success and return the cached
 * rows on failure. Several write actions that fail are serialized into the outbox for
 * deliverOutbox to replay. Protected files are fetched by the system DownloadManager, which
 * receives the bearer header only for URLs on the API's origin.
 */
package com.jalbetix.audioengineers.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jalbetix.audioengineers.BuildConfig
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.tasks.await

class SoundRepository(context: Context) {
    private var authToken: String? = null
    private val apiBaseUrl = BuildConfig.API_BASE_URL
    private val appContext: Context = context.applicationContext
    private val database = AppDatabase.get(context)
    private val sessionStore = SessionStore(context)
    private val gson = Gson()
    private val realtimeClient = RealtimeClient()
    private val firebaseRealtimeClient = FirebaseRealtimeClient()
    /**
     * The lambda reads the authToken field each time it runs, so it sees a token set later by
     * verifyOtp or ensureAuthToken without the API being recreated.
     */
    private val api = ApiFactory.create { authToken }
    /**
     * Merges both clients' update flows into one stream; updates arrive as either flow emits them,
     * and merge does not drop duplicates.
     */
    val realtimeUpdates: Flow<RealtimeUpdate> = merge(realtimeClient.updates, firebaseRealtimeClient.updates)

    suspend fun checkPhone(phone: String): PhoneCheckResponse = api.checkPhone(PhoneCheckRequest(phone))

    suspend fun requestOtp(phone: String): OtpResponse = api.requestOtp(OtpRequest(phone))

    /**
     * Bio data is submitted first and an OTP is then requested for the same phone; if the first
     * call throws, no OTP is requested and the exception propagates.
     */
    suspend fun completeBioData(request: BioDataRequest): OtpResponse {
        api.completeBioData(request)
        return api.requestOtp(OtpRequest(request.phone))
    }

    suspend fun verifyOtp(phone: String, code: String): TokenResponse {
        // The FCM token is null when Firebase cannot supply one; the fingerprint combines
        // manufacturer, model and ANDROID_ID.
        val response = api.verifyOtp(VerifyOtpRequest(phone, code, currentFcmToken(), deviceFingerprint()))
        // The token is set in memory before it is saved, so API calls made right after this method
        // returns already carry it.
        authToken = response.token
        sessionStore.saveSession(response.token, phone)
        return response
    }

    /**
     * Returns true only when the response map's "registered" entry is Boolean true; a missing
     * session, no FCM token or any thrown error gives false.
     */
    suspend fun registerDeviceToken(token: String? = null): Boolean {
        ensureAuthToken()
        if (authToken.isNullOrBlank()) return false
        // A token passed by the caller takes precedence; otherwise the current FCM token is
        // fetched.
        val fcmToken = token ?: currentFcmToken() ?: return false
        return runCatching {
            api.registerDeviceToken(
                DeviceTokenRequest(
                    token = fcmToken,
                    platform = "android",
                    device_name = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                )
            )["registered"] == true
        }.getOrDefault(false)
    }

    /**
     * On success the server list replaces the cached conversations and is returned; on any failure
     * the previously cached rows are returned instead.
     */
    suspend fun refreshConversations(): List<CachedConversation> {
        ensureAuthToken()
        return runCatching {
            api.chats().conversations.map {
                // Status precedence is pinned, then muted, then unread, else online: is_pinned 0,
                // is_muted 0 and unread_count 3 give "unread", while is_pinned 1 gives "pinned"
                // whatever the count. A null latest message with type "team" becomes "Team chat
                // synced from server".
                CachedConversation(
                    id = it.id,
                    title = it.title ?: "Conversation ${it.id}",
                    preview = it.latest_message ?: "${it.type.replaceFirstChar { c -> c.uppercase() }} chat synced from server",
                    status = if (it.is_pinned == 1) "pinned" else if (it.is_muted == 1) "muted" else if ((it.unread_count ?: 0) > 0) "unread" else "online",
                    unreadCount = it.unread_count ?: 0,
                    typingPreview = it.typing.firstOrNull()?.let { typing -> "${typing.full_name ?: typing.phone ?: "Engineer"} is typing..." }
                )
            }.also { database.conversations().replaceAll(it) }
        }.getOrElse {
            database.conversations().all()
        }
    }

    /**
     * Uses the same cache-or-fallback approach as refreshConversations, scoped to one
     * conversation; only the first attachment of each message is kept.
     */
    suspend fun refreshMessages(conversationId: Long): List<CachedMessage> {
        ensureAuthToken()
        return runCatching {
            api.messages(conversationId).messages.map {
                val firstAttachment = it.attachments.firstOrNull()
                CachedMessage(
                    id = it.id,
                    conversationId = it.conversation_id,
                    senderName = it.sender_name ?: "Sound Team",
                    body = it.body ?: "",
                    type = it.type,
                    isMine = it.is_mine,
                    deliveryState = it.delivery_state,
                    readByCount = it.read_by_count,
                    attachmentSummary = firstAttachment?.let { attachment -> "${attachment.type.replaceFirstChar { t -> t.uppercase() }} attachment" },
                    attachmentPreviewUrl = firstAttachment?.preview_url,
                    attachmentDownloadUrl = firstAttachment?.download_url,
                    attachmentMimeType = firstAttachment?.mime_type,
                    createdAt = it.created_at ?: ""
                )
            }.also {
                // Clearing before inserting means messages missing from the server response also
                // leave the cache instead of staying beside the new rows.
                database.messages().clearConversation(conversationId)
                database.messages().insertAll(it)
            }
        }.getOrElse {
            database.messages().forConversation(conversationId)
        }
    }

    /**
     * Typing signals and read receipts are best effort: failures are swallowed and not queued.
     */
    suspend fun sendTyping(conversationId: Long) {
        ensureAuthToken()
        runCatching { api.typing(conversationId) }
    }

    suspend fun markRead(conversationId: Long) {
        ensureAuthToken()
        runCatching { api.markRead(conversationId) }
    }

    /**
     * The name falls back to the phone number, and any non-null last_seen_at counts as active
     * regardless of its value.
     */
    suspend fun refreshEngineers(): List<CachedEngineer> {
        ensureAuthToken()
        return runCatching {
            api.engineers().items.map {
                CachedEngineer(
                    id = it.id,
                    name = it.full_name ?: it.phone,
                    phone = it.phone,
                    role = it.role ?: "Engineer",
                    status = if (it.last_seen_at != null) "active" else "offline"
                )
            }.also { database.engineers().replaceAll(it) }
        }.getOrElse {
            database.engineers().all()
        }
    }

    suspend fun refreshEvents(): List<CachedEvent> {
        ensureAuthToken()
        return runCatching {
            api.events().items.map {
                // The time string joins the date and the optional start time with one space: date
                // D with start 18:00 gives "D 18:00", and a null start gives just D.
                CachedEvent(
                    id = it.id,
                    title = it.title,
                    time = "${it.event_date}${it.start_time?.let { time -> " $time" } ?: ""}",
                    role = it.assignment_role ?: "Engineer",
                    status = it.status,
                    confirmationStatus = it.confirmation_status ?: "pending",
                    attendanceStatus = it.attendance_status ?: "not_marked",
                    checklistDoneCount = it.checklist_done_count ?: 0,
                    checklistTotalCount = it.checklist_total_count ?: 0
                )
            }.also { database.events().replaceAll(it) }
        }.getOrElse {
            database.events().all()
        }
    }

    /**
     * Training, scene files, knowledge base and notifications are not cached, so a failed request
     * returns an empty list that looks the same as an empty server response.
     */
    suspend fun refreshTraining(): List<TrainingMaterialDto> {
        ensureAuthToken()
        return runCatching {
            api.training().items
        }.getOrDefault(emptyList())
    }

    suspend fun refreshSceneFiles(): List<SceneFileDto> {
        ensureAuthToken()
        return runCatching {
            api.sceneFiles().items
        }.getOrDefault(emptyList())
    }

    suspend fun refreshKnowledgeBase(): List<KnowledgeArticleDto> {
        ensureAuthToken()
        return runCatching {
            api.knowledgeBase().items
        }.getOrDefault(emptyList())
    }

    /**
     * Null when the call fails or the profile has no engineer record.
     */
    suspend fun currentEngineerId(): Long? {
        ensureAuthToken()
        return runCatching {
            api.me().engineer?.id
        }.getOrNull()
    }

    suspend fun refreshNotifications(): List<NotificationDto> {
        ensureAuthToken()
        return runCatching {
            api.notifications().items
        }.getOrDefault(emptyList())
    }

    suspend fun openOrDownloadTraining(material: TrainingMaterialDto): Boolean {
        // An external URL takes precedence and is opened in a viewer; the protected download is
        // used only when there is none. Blank strings count as absent.
        material.external_url?.takeIf { it.isNotBlank() }?.let { return openUrl(it) }
        material.download_url?.takeIf { it.isNotBlank() }?.let { return downloadProtectedFile(it, material.title) }
        return false
    }

    suspend fun downloadScene(scene: SceneFileDto): Boolean {
        val url = scene.download_url?.takeIf { it.isNotBlank() } ?: return false
        // Title and version together form the download title, which safeFilename then turns into
        // the stored file name.
        return downloadProtectedFile(url, "${scene.title}-${scene.version}")
    }

    suspend fun downloadKnowledgeAttachment(article: KnowledgeArticleDto): Boolean {
        // Picks the first attachment that has a usable URL, skipping earlier ones without one.
        val firstAttachment = article.attachments.firstOrNull { !it.download_url.isNullOrBlank() } ?: return false
        return downloadProtectedFile(firstAttachment.download_url ?: return false, firstAttachment.name ?: "${article.title}.download")
    }

    suspend fun openOrDownloadMessageAttachment(message: CachedMessage): Boolean {
        val url = message.attachmentDownloadUrl?.takeIf { it.isNotBlank() } ?: return false
        // The summary, e.g. "Image attachment", becomes the download title and thus the file name
        // "Image-attachment".
        return downloadProtectedFile(url, message.attachmentSummary ?: "chat-attachment")
    }

    suspend fun connectRealtime(engineerId: Long?, conversationIds: List<Long>, eventIds: List<Long>) {
        ensureAuthToken()
        if (authToken.isNullOrBlank()) return
        // The socket client connects first; if fetching the Firebase custom token fails, the
        // method returns with only that client connected.
        realtimeClient.connect(authToken ?: return, engineerId, conversationIds, eventIds)
        val firebaseToken = runCatching { api.firebaseToken() }.getOrNull() ?: return
        firebaseRealtimeClient.connect(
            customToken = firebaseToken.token,
            realtimeDatabaseUrl = firebaseToken.realtime_database_url,
            engineerId = engineerId,
            conversationIds = conversationIds,
            eventIds = eventIds
        )
    }

    fun disconnectRealtime() {
        realtimeClient.disconnect()
        firebaseRealtimeClient.disconnect()
    }

    /**
     * Any failure, including a server rejection, queues the same request serialized to JSON;
     * deliverOutbox later turns it back into a SendMessageRequest. The caller is not told whether
     * the send succeeded.
     */
    suspend fun sendMessage(conversationId: Long, body: String) {
        ensureAuthToken()
        runCatching {
            api.sendMessage(SendMessageRequest(conversation_id = conversationId, body = body))
        }.onFailure {
            // Keep the message in the offline outbox so it can be delivered later
            database.outbox().enqueue(OfflineOutboxItem(type = "chat_message", payloadJson = gson.toJson(SendMessageRequest(conversation_id = conversationId, body = body))))
        }
    }

    /**
     * Unlike sendMessage, a failed attachment send is not queued and the caller gets false. False
     * is also returned when the MIME type is not allowed, the stream cannot be opened or the
     * content exceeds 20 MiB.
     */
    suspend fun sendAttachment(conversationId: Long, uri: Uri, body: String? = null): Boolean {
        ensureAuthToken()
        val attachment = attachmentPayload(uri) ?: return false
        return runCatching {
            api.sendMessage(
                SendMessageRequest(
                    conversation_id = conversationId,
                    body = body?.takeIf { it.isNotBlank() },
                    attachment_base64 = attachment.base64,
                    attachment_name = attachment.name,
                    attachment_mime = attachment.mime
                )
            )
        }.isSuccess
    }

    suspend fun sendAttachment(conversationId: Long, file: File, mime: String?, body: String? = null): Boolean {
        ensureAuthToken()
        // The size is checked before readBytes, so an oversized file is never loaded into memory;
        // the 20 MiB limit matches the Uri variant.
        if (!file.exists() || file.length() > 20 * 1024 * 1024) return false
        return runCatching {
            api.sendMessage(
                SendMessageRequest(
                    conversation_id = conversationId,
                    body = body?.takeIf { it.isNotBlank() },
                    attachment_base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP),
                    attachment_name = file.name,
                    attachment_mime = mime
                )
            )
        }.isSuccess
    }

    suspend fun confirmEvent(eventId: Long) {
        ensureAuthToken()
        runCatching { api.confirmEvent(eventId) }
            .onFailure {
                // The payload carries only event_id, which deliverOutbox reads back.
                database.outbox().enqueue(OfflineOutboxItem(type = "event_confirm", payloadJson = """{"event_id":$eventId}"""))
            }
    }

    suspend fun checkIn(eventId: Long, latitude: Double, longitude: Double) {
        ensureAuthToken()
        runCatching { api.checkIn(eventId, CheckInRequest(latitude, longitude)) }
            .onFailure {
                // The coordinates are written with Double's default text form, and Gson reads them
                // back into a CheckInRequest during replay.
                database.outbox().enqueue(OfflineOutboxItem(type = "event_check_in", payloadJson = """{"event_id":$eventId,"latitude":$latitude,"longitude":$longitude}"""))
            }
    }

    suspend fun refreshEventChecklist(eventId: Long): EventChecklistDto? {
        ensureAuthToken()
        return runCatching {
            api.eventChecklist(eventId).checklist
        }.getOrNull()
    }

    suspend fun completeChecklistItem(eventId: Long, itemId: String?, done: Boolean): EventChecklistDto? {
        ensureAuthToken()
        return runCatching {
            // A null itemId returns null from the whole function without any request, because this
            // inline lambda allows a non-local return.
            api.completeChecklistItem(eventId, ChecklistItemRequest(itemId ?: return null, done)).checklist
        }.getOrNull()
    }

    suspend fun sendLiveAlert(eventId: Long, alert: LiveAlertRequest) {
        ensureAuthToken()
        runCatching { api.liveAlert(eventId, alert) }
            .onFailure {
                // The queued JSON is the alert with a default message plus an event_id property;
                // deliverOutbox reads event_id from it, and Gson ignores that extra field when
                // rebuilding the LiveAlertRequest.
                database.outbox().enqueue(OfflineOutboxItem(type = "live_alert", payloadJson = gson.toJsonTree(alert.copy(message = alert.message ?: "Queued offline")).asJsonObject.apply { addProperty("event_id", eventId) }.toString()))
            }
    }

    // Replays queued actions oldest first; stops at the first one the API does not accept
    suspend fun deliverOutbox() {
        ensureAuthToken()
        // Without a session nothing is attempted, so queued items stay pending.
        if (authToken.isNullOrBlank()) return
        for (item in database.outbox().pending()) {
            val payload = gson.fromJson(item.payloadJson, JsonObject::class.java)
            // Items without an event_id, such as chat messages, get 0 here, and their branch does
            // not use it.
            val eventId = payload.get("event_id")?.asLong ?: 0
            val delivered = runCatching {
                when (item.type) {
                    "chat_message" -> api.sendMessage(gson.fromJson(payload, SendMessageRequest::class.java))
                    "event_confirm" -> api.confirmEvent(eventId)
                    "event_check_in" -> api.checkIn(eventId, gson.fromJson(payload, CheckInRequest::class.java))
                    "live_alert" -> api.liveAlert(eventId, gson.fromJson(payload, LiveAlertRequest::class.java))
                }
            }.isSuccess
            // Returning instead of continuing keeps later items behind an undelivered one, so they
            // are retried in the same order on the next call.
            if (!delivered) return
            // An item is marked synced only after its call has succeeded.
            database.outbox().markSynced(item.id)
        }
    }

    // Loads the stored session token when none is held in memory
    private suspend fun ensureAuthToken() {
        if (authToken.isNullOrBlank()) authToken = sessionStore.getAuthToken()
    }

    private fun deviceFingerprint(): String {
        // Falls back to "unknown" when no ANDROID_ID is available, giving a fingerprint such as
        // "Maker:Model:unknown".
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        return "${Build.MANUFACTURER}:${Build.MODEL}:$androidId"
    }

    private fun openUrl(url: String): Boolean = runCatching {
        // FLAG_ACTIVITY_NEW_TASK is required because the application context is not an activity;
        // false is returned when no app handles the URL or the start throws.
        appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }.getOrDefault(false)

    private suspend fun downloadProtectedFile(pathOrUrl: String, title: String): Boolean {
        ensureAuthToken()
        val token = authToken ?: return false
        // A non-blank session token is required even for URLs that will never receive it.
        if (token.isBlank()) return false
        val manager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val url = absoluteApiUrl(pathOrUrl)
        // Files are saved in the app's external files Downloads directory, and the notification
        // stays visible after completion.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .setDescription("Downloading Bluefern Studio file")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, safeFilename(title))
        // The session token is only sent to the API's own origin
        if (sharesApiOrigin(url)) request.addRequestHeader("Authorization", "Bearer $token")
        // True means only that the download was queued, not that it finished.
        return runCatching {
            manager.enqueue(request)
            true
        }.getOrDefault(false)
    }

    // Relative paths are resolved against the API base address
    private fun absoluteApiUrl(pathOrUrl: String): String {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) return pathOrUrl
        // Trailing slashes are removed from the base, and a leading "/api/" or leading slashes
        // from the path, before joining with one slash. A base ending in "/api/" and the path
        // "/api/files/7" therefore give the base's ".../api" followed by "/files/7".
        return "${apiBaseUrl.trimEnd('/')}/${pathOrUrl.removePrefix("/api/").trimStart('/')}"
    }

    private fun sharesApiOrigin(url: String): Boolean {
        val target = Uri.parse(url)
        val base = Uri.parse(apiBaseUrl)
        // A missing port is treated as the scheme's default, so an https URL without a port
        // matches one with port 443; any scheme other than https defaults to 80.
        fun Uri.effectivePort(): Int = if (port != -1) port else if (scheme.equals("https", ignoreCase = true)) 443 else 80
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
            target.host.equals(base.host, ignoreCase = true) &&
            target.effectivePort() == base.effectivePort()
    }

    /**
     * Each run of characters other than letters, digits, dot, underscore and hyphen becomes one
     * hyphen, and hyphens at the ends are trimmed, so "Mix v2 (final)" becomes "Mix-v2-final". A
     * title with nothing left gets a fixed fallback name.
     */
    private fun safeFilename(title: String): String = title.replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-').ifBlank { "bluefern-download" }

    private fun attachmentPayload(uri: Uri): AttachmentPayload? {
        // An unknown type becomes application/octet-stream, which the allow list then rejects.
        val mime = appContext.contentResolver.getType(uri) ?: "application/octet-stream"
        val allowed = listOf("image/", "audio/", "application/pdf", "text/plain")
        if (allowed.none { mime.startsWith(it) || mime == it }) return null
        return appContext.contentResolver.openInputStream(uri)?.use { input ->
            val bytes = input.readBytes()
            // The whole stream is read before this size check; the return exits attachmentPayload
            // with null, and use still closes the stream.
            if (bytes.size > 20 * 1024 * 1024) return null
            AttachmentPayload(
                base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
                name = displayName(uri) ?: "chat-attachment",
                mime = mime
            )
        }
    }

    private data class AttachmentPayload(val base64: String, val name: String, val mime: String)

    /**
     * Null when the provider returns no row, the column is null or the query throws.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()

    /**
     * Suspends until Firebase's token task completes; any failure yields null.
     */
    private suspend fun currentFcmToken(): String? = runCatching {
        FirebaseMessaging.getInstance().token.await()
    }.getOrNull()
}
