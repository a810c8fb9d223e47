/*
 * Turns Firebase sign-in, Firestore snapshot listeners and Realtime Database listeners into one
 * stream of RealtimeUpdate values. connect signs in with a custom token when no user is signed in,
 * then rebuilds every listener, but only when the conversation set, event set or database URL has
 * changed. Firestore listeners report new chat messages and live-service alerts; database
 * listeners report typing and read receipts and keep a presence record. The seen and primed sets
 * are reset whenever listeners are rebuilt, and every callback ends in emit.
 */
package com.jalbetix.audioengineers.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class FirebaseRealtimeClient {
    // One update at a time, so collectors get them in the order they were emitted.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Kept so clearListeners can remove each registration.
     */
    private val firestoreListeners = mutableListOf<ListenerRegistration>()
    /**
     * Stored as pairs because removeEventListener needs both the reference and the listener it was
     * added to.
     */
    private val databaseListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * The three subscribed values hold the last applied subscription, and connect compares against
     * them to skip a rebuild.
     */
    private var subscribedConversationIds: Set<Long> = emptySet()
    private var subscribedEventIds: Set<Long> = emptySet()
    private var subscribedDatabaseUrl: String? = null
    /**
     * Keys are "message:" or "live:" plus a document path; a key is added once, so a later change
     * to the same document is not announced again.
     */
    private val seenFirestoreDocuments = mutableSetOf<String>()
    /**
     * Holds "messages:<id>" and "live:<id>"; a collection with no key yet has its next snapshot
     * treated as history.
     */
    private val primedFirestoreCollections = mutableSetOf<String>()
    /**
     * Holds 32 updates beyond what collectors have taken; past that the oldest is dropped, so emit
     * never suspends. With no collector, an update is discarded.
     */
    private val _updates = MutableSharedFlow<RealtimeUpdate>(
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val updates: SharedFlow<RealtimeUpdate> = _updates

    suspend fun connect(
        customToken: String,
        realtimeDatabaseUrl: String?,
        engineerId: Long?,
        conversationIds: List<Long>,
        eventIds: List<Long>
    ) {
        // A blank token returns without an update and leaves current listeners in place.
        if (customToken.isBlank()) return

        try {
            // An already signed-in user is kept, so the token is only used for the first sign-in.
            if (auth.currentUser == null) {
                auth.signInWithCustomToken(customToken).await()
            }
        } catch (error: Throwable) {
            // Returns before listeners are touched, so any previous subscription keeps running.
            emit(RealtimeUpdate("firebase.auth.failed", "notification", null, error.message ?: "Firebase realtime sign-in failed"))
            return
        }

        val nextConversationIds = conversationIds.toSet()
        val nextEventIds = eventIds.toSet()
        // Spaces and trailing slashes are removed, so a URL ending in "/" matches the same URL
        // without it; a blank or null value becomes null and means no database listeners.
        val nextDatabaseUrl = realtimeDatabaseUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
        // Comparing sets ignores order and duplicates: ids [3, 1, 3] equal [1, 3]. engineerId is
        // not compared, so a call differing only in engineerId returns here, and no "connected"
        // update is emitted.
        if (
            subscribedConversationIds == nextConversationIds &&
            subscribedEventIds == nextEventIds &&
            subscribedDatabaseUrl == nextDatabaseUrl
        ) {
            return
        }

        // Clearing the seen and primed sets with the listeners makes each new listener treat its
        // first snapshot as history again.
        clearListeners()
        subscribedConversationIds = nextConversationIds
        subscribedEventIds = nextEventIds
        subscribedDatabaseUrl = nextDatabaseUrl
        seenFirestoreDocuments.clear()
        primedFirestoreCollections.clear()

        nextConversationIds.forEach { conversationId ->
            listenForMessages(conversationId, engineerId)
        }
        nextEventIds.forEach { eventId ->
            listenForLiveAlerts(eventId, engineerId)
        }

        nextDatabaseUrl?.let { databaseUrl ->
            val database = FirebaseDatabase.getInstance(databaseUrl)
            // Reopens the connection that disconnect() closed.
            database.goOnline()
            // Presence is only written when engineerId is known.
            engineerId?.let { setOnlinePresence(database, it) }
            nextConversationIds.forEach { conversationId ->
                listenForTyping(database, conversationId, engineerId)
                listenForReadReceipts(database, conversationId, engineerId)
            }
        }
        // Sent once listeners are attached, before any data has arrived.
        emit(RealtimeUpdate("firebase.connected", "notification", null, "Firebase realtime connected"))
    }

    /**
     * Does not sign out, so the next connect skips sign-in; resetting the subscribed values makes
     * that connect rebuild even with the same arguments.
     */
    fun disconnect() {
        clearListeners()
        // Closing the connection makes the server run the pending offline presence write.
        subscribedDatabaseUrl?.let { FirebaseDatabase.getInstance(it).goOffline() }
        subscribedConversationIds = emptySet()
        subscribedEventIds = emptySet()
        subscribedDatabaseUrl = null
        seenFirestoreDocuments.clear()
        primedFirestoreCollections.clear()
    }

    private fun listenForMessages(conversationId: Long, engineerId: Long?) {
        val registration = firestore.collection("conversations")
            .document(conversationId.toString())
            .collection("messages")
            .orderBy("id")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    emit(RealtimeUpdate("firebase.firestore.error", "chat", conversationId, error.message ?: "Chat realtime failed"))
                    return@addSnapshotListener
                }

                // The first snapshot only marks existing documents as seen, so history is not announced.
                val collectionKey = "messages:$conversationId"
                // add returns true only on the first snapshot for this conversation; an error
                // snapshot returns earlier and does not prime.
                if (primedFirestoreCollections.add(collectionKey)) {
                    snapshot?.documents.orEmpty().forEach { document ->
                        seenFirestoreDocuments += "message:${document.reference.path}"
                    }
                    return@addSnapshotListener
                }

                // Removed documents are ignored; a modified one is announced only if its key was
                // not already in the seen set.
                snapshot?.documentChanges
                    .orEmpty()
                    .filter { it.type == DocumentChange.Type.ADDED || it.type == DocumentChange.Type.MODIFIED }
                    .forEach { change ->
                        val documentKey = "message:${change.document.reference.path}"
                        val firstSeen = seenFirestoreDocuments.add(documentKey)
                        if (!firstSeen) return@forEach

                        val senderEngineerId = change.document.getLong("sender_engineer_id")
                        // Own messages are skipped only when both ids are present; with a null
                        // engineerId every new message is announced.
                        if (senderEngineerId != null && engineerId != null && senderEngineerId == engineerId) return@forEach

                        val senderName = change.document.getString("sender_name") ?: "Sound Team"
                        val body = change.document.getString("body")
                        emit(
                            RealtimeUpdate(
                                eventName = "message.sent",
                                screen = "chat",
                                entityId = conversationId,
                                summary = if (body.isNullOrBlank()) "$senderName shared an attachment" else "$senderName: $body"
                            )
                        )
                    }
            }
        firestoreListeners += registration
    }

    /**
     * Same priming and seen-key steps as listenForMessages, with "live:" keys and the engineer_id
     * field.
     */
    private fun listenForLiveAlerts(eventId: Long, engineerId: Long?) {
        val registration = firestore.collection("live_service")
            .document(eventId.toString())
            .collection("alerts")
            .orderBy("id")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    emit(RealtimeUpdate("firebase.firestore.error", "live-service", eventId, error.message ?: "Live-service realtime failed"))
                    return@addSnapshotListener
                }

                val collectionKey = "live:$eventId"
                if (primedFirestoreCollections.add(collectionKey)) {
                    snapshot?.documents.orEmpty().forEach { document ->
                        seenFirestoreDocuments += "live:${document.reference.path}"
                    }
                    return@addSnapshotListener
                }

                snapshot?.documentChanges
                    .orEmpty()
                    .filter { it.type == DocumentChange.Type.ADDED || it.type == DocumentChange.Type.MODIFIED }
                    .forEach { change ->
                        val documentKey = "live:${change.document.reference.path}"
                        val firstSeen = seenFirestoreDocuments.add(documentKey)
                        if (!firstSeen) return@forEach

                        val senderEngineerId = change.document.getLong("engineer_id")
                        if (senderEngineerId != null && engineerId != null && senderEngineerId == engineerId) return@forEach

                        // A missing alert_type gives "Live alert: attention needed".
                        val alertType = change.document.getString("alert_type") ?: "attention needed"
                        emit(
                            RealtimeUpdate(
                                eventName = "live-service.alert",
                                screen = "live-service",
                                entityId = eventId,
                                summary = "Live alert: $alertType"
                            )
                        )
                    }
            }
        firestoreListeners += registration
    }

    private fun listenForTyping(database: FirebaseDatabase, conversationId: Long, engineerId: Long?) {
        val reference = database.reference.child("typing/conversations/$conversationId/engineers")
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each change delivers the whole engineers node. The id comes from the engineer_id
                // field, else from the child key parsed as a number: key "42" gives 42, while key
                // "abc" with no field is skipped.
                snapshot.children.forEach { child ->
                    val otherEngineerId = child.child("engineer_id").getValue(Long::class.java)
                        ?: child.key?.toLongOrNull()
                    // When engineerId is null, every child with an id is treated as another
                    // engineer.
                    if (otherEngineerId == null || otherEngineerId == engineerId) return@forEach
                    val typingUntil = child.child("typing_until").getValue(String::class.java)
                    if (isFuture(typingUntil)) {
                        val engineerName = child.child("engineer_name").getValue(String::class.java) ?: "Engineer"
                        emit(RealtimeUpdate("typing.updated", "chat", conversationId, "$engineerName is typing..."))
                        // Leaves onDataChange after the first engineer still typing, so a snapshot
                        // yields at most one typing update; nothing is emitted when typing stops.
                        return
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                emit(RealtimeUpdate("firebase.database.error", "chat", conversationId, error.message))
            }
        }
        reference.addValueEventListener(listener)
        databaseListeners += reference to listener
    }

    private fun listenForReadReceipts(database: FirebaseDatabase, conversationId: Long, engineerId: Long?) {
        val reference = database.reference.child("reads/conversations/$conversationId/engineers")
        // Lives per listener, so a rebuild by connect forgets it and existing reads are announced
        // again.
        val seenReads = mutableSetOf<String>()
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                snapshot.children.forEach { child ->
                    val otherEngineerId = child.child("engineer_id").getValue(Long::class.java)
                        ?: child.key?.toLongOrNull()
                    if (otherEngineerId == null || otherEngineerId == engineerId) return@forEach
                    val readAt = child.child("read_at").getValue(String::class.java) ?: return@forEach
                    // Keyed by engineer and read_at, so repeated snapshots with the same read_at
                    // stay silent while a new read_at emits again.
                    val key = "$otherEngineerId:$readAt"
                    if (seenReads.add(key)) {
                        val engineerName = child.child("engineer_name").getValue(String::class.java) ?: "Engineer"
                        emit(RealtimeUpdate("conversation.read", "chat", conversationId, "$engineerName read the chat"))
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                emit(RealtimeUpdate("firebase.database.error", "chat", conversationId, error.message))
            }
        }
        reference.addValueEventListener(listener)
        databaseListeners += reference to listener
    }

    /**
     * Writes the online record now and registers an offline record that the server writes when
     * this connection drops; ServerValue.TIMESTAMP is filled in by the server. Neither write is
     * awaited, and failures produce no update.
     */
    private fun setOnlinePresence(database: FirebaseDatabase, engineerId: Long) {
        val reference = database.reference.child("presence/engineers/$engineerId")
        val online = mapOf(
            "engineer_id" to engineerId,
            "online" to true,
            "last_seen_at" to ServerValue.TIMESTAMP
        )
        val offline = mapOf(
            "engineer_id" to engineerId,
            "online" to false,
            "last_seen_at" to ServerValue.TIMESTAMP
        )
        reference.setValue(online)
        reference.onDisconnect().setValue(offline)
    }

    /**
     * Removes listeners only; it does not take the database offline or cancel the registered
     * offline write.
     */
    private fun clearListeners() {
        firestoreListeners.forEach { it.remove() }
        firestoreListeners.clear()
        databaseListeners.forEach { (reference, listener) -> reference.removeEventListener(listener) }
        databaseListeners.clear()
    }

    /**
     * Expects an ISO-8601 instant. Null or blank gives false; a past instant gives false; an
     * unparseable value counts as future.
     */
    private fun isFuture(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        return runCatching {
            Instant.parse(value).isAfter(Instant.now())
        }.getOrDefault(true)
    }

    /** Each update goes out from its own coroutine, queued on the scope's single lane. */
    private fun emit(update: RealtimeUpdate) {
        // Returns before delivery, so callers never wait for collectors.
        scope.launch {
            _updates.emit(update)
        }
    }
}
