// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, firebase-firestore): an
// in-memory document store shared by the whole process. A collection's snapshot listeners hear of every
// document added to it, on the main thread; a new listener first hears of all documents already there, in
// the order they were added or, for an ordered query, in the order of its field (documents without it left
// out).
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import java.util.UUID

class FirebaseFirestore private constructor() {
    private class Listening(val listener: EventListener<QuerySnapshot>, val orderBy: String?) {
        @Volatile var active = true
    }

    // collection path -> documents (id -> fields), in the order they were added
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any>>>()
    private val listeners = HashMap<String, MutableList<Listening>>()
    private val mainThread = Handler(Looper.getMainLooper())

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun add(collectionPath: String, fields: Map<String, Any>): String {
        // Firestore's automatic IDs are 20 letters and digits of both cases; these are lower-case
        // hex.
        val id = UUID.randomUUID().toString().replace("-", "").take(20)
        synchronized(this) {
            val documents = collections.getOrPut(collectionPath) { LinkedHashMap() }
            documents[id] = fields
            val change = listOf(DocumentChange(DocumentChange.Type.ADDED, QueryDocumentSnapshot(fields)))
            listeners[collectionPath].orEmpty().filter { it.orderBy == null || fields[it.orderBy] is Number }
                .forEach { deliver(it, QuerySnapshot(selected(documents, it.orderBy).size, change)) }
        }
        return id
    }

    internal fun listen(collectionPath: String, orderBy: String?, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val listening = Listening(listener, orderBy)
        synchronized(this) {
            val documents = selected(collections[collectionPath].orEmpty(), orderBy)
            val changes = documents.map { fields ->
                DocumentChange(DocumentChange.Type.ADDED, QueryDocumentSnapshot(fields))
            }
            listeners.getOrPut(collectionPath) { ArrayList() }.add(listening)
            deliver(listening, QuerySnapshot(documents.size, changes))
        }
        return object : ListenerRegistration {
            override fun remove() {
                listening.active = false
                synchronized(this@FirebaseFirestore) { listeners[collectionPath]?.remove(listening) }
            }
        }
    }

    /**
     * Firestore's orderBy keeps every document that holds the field, ordered by value type and
     * then by value (numbers before strings); here only numeric values count, compared as Double.
     */
    private fun selected(documents: Map<String, Map<String, Any>>, orderBy: String?): List<Map<String, Any>> =
        if (orderBy == null) documents.values.toList()
        else documents.values.filter { it[orderBy] is Number }.sortedBy { (it[orderBy] as Number).toDouble() }

    private fun deliver(listening: Listening, snapshot: QuerySnapshot) {
        mainThread.post { if (listening.active) listening.listener.onEvent(snapshot, null) }
    }

    companion object {
        private val store by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = store
    }
}
