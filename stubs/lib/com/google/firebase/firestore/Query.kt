// Stand-in for com.google.firebase.firestore.Query (Cloud Firestore, firebase-firestore): a collection's
// documents that hold the field it is ordered by, in that field's ascending (numeric) order.
package com.google.firebase.firestore

class Query internal constructor(private val store: FirebaseFirestore, private val path: String, private val field: String) {
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = store.listen(path, field, listener)
}
