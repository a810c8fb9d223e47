// Stand-in for the Firebase Realtime Database SDK: an in-memory value tree per database URL.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

object ServerValue {
    @JvmField val TIMESTAMP = mapOf(".sv" to "timestamp")
}

class DataSnapshot(val key: String?, private val value: Any?) {
    val children get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) }.orEmpty()

    fun child(path: String) = path.split('/').filter { it.isNotEmpty() }
        .fold(this) { node, k -> DataSnapshot(k, (node.value as? Map<*, *>)?.get(k)) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getValue(type: Class<T>): T? {
        val boxed = type.kotlin.javaObjectType
        return (if (value is Number && boxed == Long::class.javaObjectType) value.toLong() else value).takeIf { boxed.isInstance(it) } as T?
    }
}

class OnDisconnect(private val reference: DatabaseReference) {
    // Held by the "server" until the connection drops (goOffline), which then writes it.
    fun setValue(value: Any?): Task<Void> = synchronized(reference.db) {
        reference.db.onDisconnectWrites += reference to value
        Tasks.forResult(null)
    }
}

class DatabaseReference(internal val db: FirebaseDatabase, private val path: List<String>) {
    fun child(path: String) = DatabaseReference(db, this.path + path.split('/').filter { it.isNotEmpty() })

    fun onDisconnect() = OnDisconnect(this)

    fun addValueEventListener(listener: ValueEventListener) = synchronized(db) {
        db.listeners += path to listener
        // Unlike the real SDK, which delivers events later on the main thread, the first snapshot
        // reaches the listener before this call returns.
        listener.onDataChange(db.snapshot(path))
        listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        synchronized(db) { db.listeners.removeAll { it.first == path && it.second === listener } }
    }

    /**
     * The write and the listener calls happen at once and the task is already complete; the real
     * SDK completes it only once the server has the write.
     */
    fun setValue(value: Any?): Task<Void> = synchronized(db) {
        val keys = listOf("") + path
        var node = db.top
        for (k in keys.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[k] as? MutableMap<String, Any?> ?: mutableMapOf<String, Any?>().also { node[k] = it }
        }
        stored(value)?.let { node[keys.last()] = it } ?: node.remove(keys.last())
        db.listeners.toList().forEach { (listenedPath, listener) ->
            val depth = minOf(listenedPath.size, path.size)
            if (listenedPath.take(depth) == path.take(depth)) listener.onDataChange(db.snapshot(listenedPath))
        }
        Tasks.forResult(null)
    }

    private fun stored(value: Any?): Any? = when (value) {
        // Resolved with this device's clock, where the real server fills in its own time.
        ServerValue.TIMESTAMP -> System.currentTimeMillis()
        is Map<*, *> -> value.mapNotNull { (k, v) -> stored(v)?.let { "$k" to it } }.takeIf { it.isNotEmpty() }?.toMap(mutableMapOf())
        else -> value
    }
}

class FirebaseDatabase private constructor() {
    internal val top = mutableMapOf<String, Any?>()
    internal val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    internal val onDisconnectWrites = mutableListOf<Pair<DatabaseReference, Any?>>()

    val reference get() = DatabaseReference(this, emptyList())

    /** The connection drops: the writes queued with onDisconnect() run once. */
    fun goOffline() = synchronized(this) { onDisconnectWrites.toList().also { onDisconnectWrites.clear() } }
        .forEach { (reference, value) -> reference.setValue(value) }

    /** Nothing to reopen: this in-memory database has no real connection. */
    fun goOnline() {}

    internal fun snapshot(path: List<String>) =
        DataSnapshot(path.lastOrNull(), path.fold(top[""]) { node, k -> (node as? Map<*, *>)?.get(k) })

    companion object {
        private val instances = mutableMapOf<String, FirebaseDatabase>()
        @JvmStatic fun getInstance(url: String) = synchronized(instances) { instances.getOrPut(url) { FirebaseDatabase() } }
    }
}
