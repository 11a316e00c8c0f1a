// Stand-in for com.google.firebase.firestore.QuerySnapshot (Cloud Firestore, firebase-firestore): what a
// collection listener hears: how many documents the collection holds and what changed.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(private val documentCount: Int, val documentChanges: List<DocumentChange>) {
    fun size(): Int = documentCount
}
