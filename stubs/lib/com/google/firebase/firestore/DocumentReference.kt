// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore, firebase-firestore): a
// document's path in the in-memory store, under which collections can hang.
package com.google.firebase.firestore

class DocumentReference internal constructor(private val store: FirebaseFirestore, internal val path: String) {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(store, "$path/$collectionPath")

    override fun toString(): String = "DocumentReference($path)"
}
