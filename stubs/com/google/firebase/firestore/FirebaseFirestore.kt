// Stand-in for the Cloud Firestore SDK: an in-memory store with snapshot listeners.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface ListenerRegistration {
    fun remove()
}

class DocumentSnapshot(val reference: DocumentReference, private val data: Map<String, Any?>) {
    fun get(field: String) = data[field]
    fun getLong(field: String) = (data[field] as? Number)?.toLong()
    fun getString(field: String) = data[field] as? String
}

class DocumentChange(val type: Type, val document: DocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QuerySnapshot(val documents: List<DocumentSnapshot>, val documentChanges: List<DocumentChange>)

open class Query(internal val db: FirebaseFirestore, val path: String, private val order: String? = null) {
    /**
     * Documents lacking the field still appear here, sorted first, while Firestore leaves them out
     * of an ordered query.
     */
    fun orderBy(field: String) = Query(db, path, field)

    /**
     * The first snapshot arrives before this returns, not later on the main thread as in
     * Firestore.
     */
    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit) = synchronized(db) {
        val watch = { change: DocumentChange? ->
            val docs = db.store[path].orEmpty().map { (id, data) -> DocumentSnapshot(DocumentReference(db, "$path/$id"), data) }
                .sortedWith(compareBy { doc -> order?.let { doc.get(it) as? Comparable<*> } })
            listener(QuerySnapshot(docs, change?.let(::listOf) ?: docs.map { DocumentChange(DocumentChange.Type.ADDED, it) }), null)
        }
        db.listeners.getOrPut(path) { mutableListOf() } += watch
        watch(null)
        ListenerRegistration { synchronized(db) { db.listeners[path]?.remove(watch) } }
    }
}

class CollectionReference(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String) = DocumentReference(db, "$path/$id")
}

class DocumentReference(private val db: FirebaseFirestore, val path: String) {
    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun set(data: Map<String, Any?>): Task<Void> = synchronized(db) {
        val parent = path.substringBeforeLast('/')
        val old = db.store.getOrPut(parent) { linkedMapOf() }.put(path.substringAfterLast('/'), data)
        val type = if (old == null) DocumentChange.Type.ADDED else DocumentChange.Type.MODIFIED
        db.listeners[parent]?.toList()?.forEach { it(DocumentChange(type, DocumentSnapshot(this, data))) }
        Tasks.forResult(null)
    }
}

class FirebaseFirestore private constructor() {
    internal val store = mutableMapOf<String, MutableMap<String, Map<String, Any?>>>()
    internal val listeners = mutableMapOf<String, MutableList<(DocumentChange?) -> Unit>>()

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance
    }
}
