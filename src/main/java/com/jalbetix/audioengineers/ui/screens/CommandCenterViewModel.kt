/*
 * Holds all screen state in one StateFlow and runs the server actions for sign-in, events, chats,
 * notifications and downloads. Most actions go through work, which counts running jobs to drive
 * the loading flag and turns a failure into a status message. Sign-in moves from the phone check
 * through optional bio data and a one-time code to the app; afterSignIn then loads data, registers
 * push and starts the realtime collector. handleRealtimeUpdate folds incoming updates back into
 * state. Voice notes keep a MediaRecorder and its file in fields between start and stop.
 */
package com.jalbetix.audioengineers.ui.screens

import android.app.Application
import android.media.MediaRecorder
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalbetix.audioengineers.NotificationRoute
import com.jalbetix.audioengineers.data.BioDataRequest
import com.jalbetix.audioengineers.data.CachedMessage
import com.jalbetix.audioengineers.data.EventChecklistItemDto
import com.jalbetix.audioengineers.data.KnowledgeArticleDto
import com.jalbetix.audioengineers.data.NotificationDto
import com.jalbetix.audioengineers.data.OtpResponse
import com.jalbetix.audioengineers.data.RealtimeUpdate
import com.jalbetix.audioengineers.data.SceneFileDto
import com.jalbetix.audioengineers.data.SessionStore
import com.jalbetix.audioengineers.data.SoundRepository
import com.jalbetix.audioengineers.data.TrainingMaterialDto
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class CommandCenterViewModel(app: Application) : AndroidViewModel(app) {
    val repository = SoundRepository(app)
    /**
     * Internal and mutable, so other code in the module can write state too; the UI reads only the
     * read-only state view.
     */
    internal val _state = MutableStateFlow(CommandCenterUiState())
    val state: StateFlow<CommandCenterUiState> = _state.asStateFlow()

    private val session = SessionStore(app)
    /**
     * Number of work blocks still running; loading stays true until it falls back to 0, so
     * overlapping calls do not clear it early.
     */
    private var busy = 0
    /**
     * MIME type of the picked photo, kept outside state and sent only alongside the encoded photo.
     */
    private var photoMime: String? = null
    /**
     * Non-null once the realtime stream is being collected, so afterSignIn starts the collector
     * only when none is running.
     */
    private var realtimeJob: Job? = null
    /**
     * Non-null only while a voice note is recording; startVoiceNote and stopVoiceNote treat it as
     * the recording flag.
     */
    private var recorder: MediaRecorder? = null
    private var voiceFile: File? = null

    init {
        work {
            // A saved token skips the phone and code steps: the app step opens directly with the
            // stored phone when there is one, then data loads.
            if (!session.getAuthToken().isNullOrBlank()) {
                val phone = session.phone.first()
                _state.update { it.copy(step = AuthStep.App, phone = phone ?: it.phone) }
                afterSignIn()
            }
        }
    }

    /**
     * The full phone is rebuilt from dial code plus local input, e.g. code "+1" with input "555"
     * gives "+1555"; changing either part recomputes it.
     */
    internal fun selectCountry(country: CountryDialCode) =
        _state.update { it.copy(countryDialCode = country.code, phone = country.code + it.phoneLocalInput) }

    fun updatePhoneLocalInput(value: String) =
        _state.update { it.copy(phoneLocalInput = value, phone = it.countryDialCode + value) }

    /**
     * Blank input is refused before any call. The server answer picks the next step: bio data when
     * required, checked first; otherwise, if authorized, a code is requested and the code step
     * opens; otherwise the server message or a fixed refusal is shown.
     */
    fun checkPhone() {
        val s = _state.value
        if (s.phoneLocalInput.isBlank()) return showMessage("Enter your phone number.")
        // Uses the phone from the snapshot taken above, so edits made while the check runs are not
        // sent.
        work("Checking ${s.phone}...") {
            val check = repository.checkPhone(s.phone)
            when {
                check.requires_bio_data -> _state.update { it.copy(step = AuthStep.BioData, statusMessage = check.message ?: "Please complete your bio data.") }
                check.authorized -> {
                    val otp = repository.requestOtp(s.phone)
                    _state.update { it.copy(step = AuthStep.Otp, statusMessage = otpMessage(otp)) }
                }
                else -> showMessage(check.message ?: "This phone is not authorized.")
            }
        }
    }

    fun updateBioData(change: (CommandCenterUiState) -> CommandCenterUiState) = _state.update(change)

    fun setProfilePhoto(uri: Uri) = work("Reading photo...") {
        val resolver = getApplication<Application>().contentResolver
        // An unreadable uri stops here with a message, leaving any earlier photo and MIME type as
        // they were.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@work showMessage("Could not read that photo.")
        // Falls back to image/jpeg when the resolver reports no type.
        photoMime = resolver.getType(uri) ?: "image/jpeg"
        // NO_WRAP keeps the Base64 text on a single line.
        _state.update { it.copy(profilePhotoBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP), statusMessage = "Photo ready.") }
    }

    fun completeBioData() {
        val s = _state.value
        // Only the full name is required; every other field is trimmed and sent as null when
        // blank.
        if (s.fullName.isBlank()) return showMessage("Enter your full name.")
        fun nullIfBlank(value: String) = value.trim().ifBlank { null }
        work("Sending bio data...") {
            val otp = repository.completeBioData(
                BioDataRequest(
                    s.phone, s.fullName.trim(), nullIfBlank(s.dateOfBirth), nullIfBlank(s.gender), nullIfBlank(s.zone),
                    nullIfBlank(s.circuit), nullIfBlank(s.unit), nullIfBlank(s.townLocation),
                    nullIfBlank(s.emergencyContactName), nullIfBlank(s.emergencyContactPhone),
                    s.profilePhotoBase64, s.profilePhotoBase64?.let { photoMime }
                )
            )
            _state.update { it.copy(step = AuthStep.Otp, statusMessage = otpMessage(otp)) }
        }
    }

    fun updateOtp(value: String) = _state.update { it.copy(otp = value) }

    fun verifyOtp() {
        val s = _state.value
        // Blank codes are refused locally; the code is trimmed before it is sent.
        if (s.otp.isBlank()) return showMessage("Enter the code.")
        work("Verifying code...") {
            repository.verifyOtp(s.phone, s.otp.trim())
            // The code is cleared after success, and afterSignIn then loads data and starts
            // realtime.
            _state.update { it.copy(step = AuthStep.App, otp = "", statusMessage = "Signed in.") }
            afterSignIn()
        }
    }

    fun backToPhone() = _state.update { it.copy(step = AuthStep.Phone, otp = "", statusMessage = null) }

    fun signOut() = work("Signing out...") {
        // Cancelling the collector and nulling the job lets the next afterSignIn start a fresh
        // one.
        realtimeJob?.cancel()
        realtimeJob = null
        runCatching { repository.disconnectRealtime() }
        // The finally resets state even when clearing the session throws; that error then reaches
        // work and becomes the status message on the fresh state.
        try { session.clear() } finally { _state.value = CommandCenterUiState() }
    }

    fun showMessage(message: String?) = _state.update { it.copy(statusMessage = message) }

    override fun onCleared() = repository.disconnectRealtime()

    fun confirmDuty(eventId: Long) = work("Confirming duty...") {
        // Events are reloaded after the change so the list reflects it before the confirmation
        // shows.
        repository.confirmEvent(eventId)
        loadEvents()
        showMessage("Duty confirmed.")
    }

    fun checkIn(eventId: Long, latitude: Double, longitude: Double) = work("Checking in...") {
        repository.checkIn(eventId, latitude, longitude)
        loadEvents()
        showMessage("Checked in.")
    }

    fun toggleChecklist(eventId: Long) {
        // Tapping the open checklist closes it; another id opens that one and clears the old items
        // at once so they never appear under the wrong event.
        if (_state.value.selectedEventIdForChecklist == eventId) {
            return _state.update { it.copy(selectedEventIdForChecklist = null, eventChecklistItems = emptyList()) }
        }
        _state.update { it.copy(selectedEventIdForChecklist = eventId, eventChecklistItems = emptyList()) }
        work("Loading checklist...") {
            val checklist = repository.refreshEventChecklist(eventId)
            _state.update {
                // A result that arrives after the user switched or closed the checklist is
                // dropped. A null checklist shows a message; a loaded one clears the status.
                if (it.selectedEventIdForChecklist != eventId) it
                else it.copy(eventChecklistItems = checklist?.items.orEmpty(), statusMessage = if (checklist == null) "Checklist unavailable." else null)
            }
        }
    }

    fun setChecklistItem(eventId: Long, item: EventChecklistItemDto, done: Boolean) = work("Saving checklist...") {
        // A null result means nothing was saved; events reload only after a save.
        val checklist = repository.completeChecklistItem(eventId, item.label, done) ?: return@work showMessage("Checklist not saved.")
        _state.update { it.copy(eventChecklistItems = checklist.items, statusMessage = "Checklist saved.") }
        loadEvents()
    }

    fun sendLiveAlert(alert: String, lane: String, eventId: Long? = null) =
        work { LiveAlertSender(eventId, this, alert, lane).send() }

    fun openConversation(conversationId: Long) {
        // Old messages and the draft are cleared at once; the thread then loads, is marked read,
        // and the list reloads so rows reflect the read state.
        _state.update { it.copy(selectedConversationId = conversationId, messages = emptyList(), messageDraft = "") }
        work("Opening chat...") {
            loadThread(conversationId)
            repository.markRead(conversationId)
            loadConversations()
            showMessage(null)
        }
    }

    fun closeConversation() = _state.update { it.copy(selectedConversationId = null, messages = emptyList(), messageDraft = "") }

    fun updateMessageDraft(value: String) {
        _state.update { it.copy(messageDraft = value) }
        val id = _state.value.selectedConversationId ?: return
        // Each non-blank change with a chat open launches its own typing send outside work, so it
        // does not touch the loading flag.
        if (value.isNotBlank()) viewModelScope.launch { repository.sendTyping(id) }
    }

    fun sendMessage() {
        val s = _state.value
        val id = s.selectedConversationId ?: return
        val body = s.messageDraft.trim()
        if (body.isEmpty()) return
        // The draft is cleared before the call, so text typed while sending is kept.
        _state.update { it.copy(messageDraft = "") }
        work("Sending message...") {
            repository.sendMessage(id, body)
            loadThread(id)
            loadConversations()
            showMessage(null)
        }
    }

    fun sendAttachment(uri: Uri) {
        val id = _state.value.selectedConversationId ?: return showMessage("Open a chat first.")
        sendFile(id, "Attachment sent.", "That file type or size can't be sent.") { repository.sendAttachment(id, uri) }
    }

    fun startVoiceNote() {
        // A second start while already recording is ignored.
        if (recorder != null) return
        if (_state.value.selectedConversationId == null) return showMessage("Open a chat first.")
        @Suppress("DEPRECATION") val r = MediaRecorder()
        try {
            val file = File(getApplication<Application>().cacheDir, "voice-${System.currentTimeMillis()}.m4a")
            file.createNewFile()
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            // Fields are set only after start succeeds, so a non-null recorder means a recording
            // is running.
            recorder = r
            voiceFile = file
            _state.update { it.copy(voiceRecording = true, statusMessage = "Recording voice note...") }
        } catch (e: Exception) {
            // On failure the recorder is released and the fields stay null, so a later start can
            // try again.
            r.release()
            showMessage("Could not record: ${e.message ?: "microphone unavailable"}")
        }
    }

    fun stopVoiceNote() {
        val r = recorder ?: return
        val file = voiceFile
        // recorder is cleared first so a repeated stop returns at once.
        recorder = null
        // A failed stop still releases the recorder, and the note is then not sent.
        val stopped = runCatching { r.stop() }.isSuccess
        r.release()
        _state.update { it.copy(voiceRecording = false) }
        val id = _state.value.selectedConversationId
        // Sending needs a clean stop, a file and a still-open chat.
        if (!stopped || file == null || id == null) return showMessage("Voice note not recorded.")
        sendFile(id, "Voice note sent.", "Voice note not sent.") {
            // The cache file is deleted after the send, whether it returns or throws.
            try { repository.sendAttachment(id, file, "audio/mp4") } finally { file.delete() }
        }
    }

    fun openMessageAttachment(message: CachedMessage) = download { repository.openOrDownloadMessageAttachment(message) }

    fun openNotification(notification: NotificationDto) {
        val data = notification.data.orEmpty()
        // entity_id may be a number or numeric text, as in MainActivity.route; other values give
        // null.
        val id = data["entity_id"].let { (it as? Number)?.toLong() ?: it?.toString()?.toLongOrNull() }
        openRoute(NotificationRoute(data["screen"]?.toString(), id))
    }

    internal fun openRoute(route: NotificationRoute) {
        // Bumping the version on each call lets the shell react even when the same screen repeats;
        // chat routes with an id also open that conversation.
        _state.update { it.copy(notificationScreen = route.screen, notificationEntityId = route.entityId, notificationRouteVersion = it.notificationRouteVersion + 1) }
        if (route.screen == "chat" && route.entityId != null) openConversation(route.entityId)
    }

    fun openForegroundAlert() {
        val alert = _state.value.foregroundAlert ?: return
        // The alert is read before dismissing, since dismissing removes it from state.
        dismissForegroundAlert()
        openRoute(NotificationRoute(alert.screen, alert.entityId))
    }

    fun dismissForegroundAlert() = _state.update { it.copy(foregroundAlert = null) }

    fun openTraining(material: TrainingMaterialDto) = download("Opening ${material.title}.") { repository.openOrDownloadTraining(material) }

    fun downloadKnowledgeAttachment(article: KnowledgeArticleDto) = download { repository.downloadKnowledgeAttachment(article) }

    fun downloadScene(scene: SceneFileDto) = download { repository.downloadScene(scene) }

    /**
     * Each event name updates its own part of state. Any failure inside, such as a failed reload,
     * is swallowed by runCatching instead of being shown.
     */
    suspend fun handleRealtimeUpdate(update: RealtimeUpdate) {
        val id = update.entityId
        val name = update.eventName
        runCatching<Unit> {
            when (name) {
                "typing.updated" -> if (id != null) _state.update { it.copy(typingConversations = it.typingConversations + (id to update.summary)) }
                "message.sent" -> {
                    // A sent message ends that conversation's typing summary and reloads the open
                    // thread if it matches. An alert is raised unless the message belongs to the
                    // chat being viewed.
                    if (id != null) _state.update { it.copy(typingConversations = it.typingConversations - id) }
                    reloadOpenThread(id)
                    loadConversations()
                    if (id == null || id != _state.value.selectedConversationId) raise("New message", update)
                }
                "conversation.read" -> reloadOpenThread(id)
                "live-service.alert", "event.assignment.updated", "notification.created" -> {
                    // Only notification.created skips the events reload; all three reload
                    // notifications and raise an alert titled by name.
                    if (name != "notification.created") loadEvents()
                    loadNotifications()
                    raise(if (name == "live-service.alert") "Live-service alert" else if (name == "notification.created") "New notification" else "Event updated", update)
                }
                else -> if (listOf("connection.", "subscription.", "firebase.").any { name.startsWith(it) }) {
                    // Connection, subscription and firebase names only update the device status
                    // line; any other name is ignored.
                    _state.update { it.copy(deviceConnectionMessage = update.summary) }
                }
            }
        }
    }

    private fun raise(title: String, update: RealtimeUpdate) =
        _state.update { it.copy(foregroundAlert = ForegroundAlert(title, update.summary, update.screen, update.entityId)) }

    private suspend fun reloadOpenThread(id: Long?) {
        // Reloads when the update names no conversation or names the open one; with no chat open
        // nothing loads.
        val open = _state.value.selectedConversationId ?: return
        if (id == null || id == open) loadThread(open)
    }

    private suspend fun afterSignIn() {
        // Data loads first so the conversation and event ids are known when realtime connects with
        // them. A failed push registration only changes the status message.
        loadAll()
        val registered = runCatching { repository.registerDeviceToken() }.getOrDefault(false)
        _state.update { it.copy(deviceTokenRegistered = registered, deviceConnectionMessage = if (registered) "Push notifications on." else "Push token not registered.") }
        // signOut nulls the job, so the next sign-in starts a new collector.
        if (realtimeJob == null) {
            realtimeJob = viewModelScope.launch { repository.realtimeUpdates.collect(RealtimeUpdateCollector(this@CommandCenterViewModel)) }
        }
        val s = _state.value
        repository.connectRealtime(repository.currentEngineerId(), s.conversations.map { it.id }, s.events.map { it.id })
    }

    private suspend fun loadAll() {
        // Outbox failures are ignored so loading goes on; the refreshes below are not wrapped, so
        // one failure skips the rest and work reports it.
        runCatching { repository.deliverOutbox() }
        loadEvents()
        loadConversations()
        loadNotifications()
        val engineers = repository.refreshEngineers()
        val training = repository.refreshTraining()
        val knowledge = repository.refreshKnowledgeBase()
        val scenes = repository.refreshSceneFiles()
        _state.update { it.copy(engineers = engineers, trainingMaterials = training, knowledgeArticles = knowledge, sceneFiles = scenes) }
    }

    private suspend fun loadEvents() = repository.refreshEvents().let { e -> _state.update { it.copy(events = e) } }

    private suspend fun loadConversations() = repository.refreshConversations().let { c -> _state.update { it.copy(conversations = c) } }

    private suspend fun loadNotifications() = repository.refreshNotifications().let { n -> _state.update { it.copy(notifications = n) } }

    /**
     * The messages are kept only if the same chat is still open when they arrive.
     */
    private suspend fun loadThread(id: Long) = repository.refreshMessages(id).let { m ->
        _state.update { if (it.selectedConversationId == id) it.copy(messages = m) else it }
    }

    /**
     * attachmentSending drives the "Sending attachment..." line and is cleared in finally even on
     * failure. send returns false for a refused file, which shows the refused text without
     * reloading.
     */
    private fun sendFile(id: Long, sent: String, refused: String, send: suspend () -> Boolean) {
        _state.update { it.copy(attachmentSending = true) }
        work("Sending attachment...") {
            try {
                val ok = send()
                if (ok) loadThread(id)
                showMessage(if (ok) sent else refused)
            } finally {
                _state.update { it.copy(attachmentSending = false) }
            }
        }
    }

    private fun download(done: String = "Download started.", call: suspend () -> Boolean) =
        work("Preparing download...") { showMessage(if (call()) done else "Nothing to download.") }

    /**
     * Appends the debug code only when the server returned one, e.g. message "Code sent." with
     * code 1234 gives "Code sent. Debug code: 1234".
     */
    private fun otpMessage(otp: OtpResponse) = otp.message + (otp.debug_otp?.let { " Debug code: $it" } ?: "")

    /**
     * Prefers the message field of an HTTP error's JSON body. Otherwise network errors read as an
     * unreachable server, and the rest use the exception message or a generic text.
     */
    private fun errorText(e: Exception) = (e as? HttpException)?.response()?.errorBody()?.string()
        ?.let { runCatching { JSONObject(it).getString("message") }.getOrNull() }
        ?: if (e is IOException) "Can't reach the server." else e.message ?: "Something went wrong."

    // Runs a call with the loading flag; a failure becomes the status message
    private fun work(start: String? = null, block: suspend () -> Unit) {
        // busy rises before launch so loading turns on at once; a start message replaces the
        // status only when given.
        busy++
        _state.update { it.copy(loading = true, statusMessage = start ?: it.statusMessage) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so cancelled jobs end quietly instead of showing an
                // error.
                throw e
            } catch (e: Exception) {
                showMessage(errorText(e))
            } finally {
                // Loading stays on while other work is still running.
                busy--
                _state.update { it.copy(loading = busy > 0) }
            }
        }
    }
}
