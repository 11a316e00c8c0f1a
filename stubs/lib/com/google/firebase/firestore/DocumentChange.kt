// Stand-in for com.google.firebase.firestore.DocumentChange (Cloud Firestore, firebase-firestore): one
// document's change in a QuerySnapshot. The in-memory store only adds, so its changes are ADDED.
package com.google.firebase.firestore

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
